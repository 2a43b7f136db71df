/*
 * Runs a photo editing screen: it opens a picked or shared image, copies its pixels into a native
 * buffer through NativeFunc, and lets the user run beauty, image, decoration and filter tools on
 * an MEditorView before saving or sharing a PNG. Each tool button calls openEditor with a mode
 * number. openEditor copies the current bitmap into native slot 1, loads that mode's asset
 * thumbnails in a background task and builds the item strip; exitEditor then keeps the result or
 * restores slot 1. The open bar, the highlighted item and the active screen are tracked through
 * view tags and visibility rather than separate fields. Slow work runs in AsyncTasks wrapped in a
 * loading indicator.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.rotating.onsiderate.Strive.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.SysHelper;
import com.prinotra.android.BestieCam.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An Activity whose static instance field lets the static dialog helper and the many anonymous
 * listeners reach the live screen; the mode numbers passed to openEditor must agree across
 * openEditor, loadEffectItems, buildEffectItemViews and exitEditor, which each branch on them.
 */
public class BeautyEditor extends Activity {

    private static final String TAG = "BeautyEditor";

    /**
     * Assigned in onCreate before any view is built, because initViews and every listener, dialog
     * and toast in this class use it as their Context; the static showTipsDialog depends on it
     * being set.
     */
    public static BeautyEditor instance;
    /**
     * Static, so it outlives a single activity object within the process: only the first photo
     * loaded after the process starts goes through runAutoRetouch, and every later photo, even in
     * a new instance of this screen, only gets detectFacesAsync.
     */
    public static boolean isFirstLaunch = true;

    /**
     * The four screen regions. The back key, the back button and onTouchEvent branch on whether
     * editLayout or saveLayout is visible, so any new overlay must keep these visibility states
     * consistent.
     */
    public ViewGroup photoLayout;
    public ViewGroup mainLayout;
    public ViewGroup editLayout;
    public ViewGroup saveLayout;

    private ViewGroup topBar;
    /**
     * mainBar's tag holds whichever of the four sub-bars is currently open, or null when none is;
     * each sub-bar's tag holds its icon and each icon's tag holds its label, a chain set up in
     * initMainBar.
     */
    private ViewGroup mainBar;
    private ViewGroup beautyBar;
    private ViewGroup imageBar;
    private ViewGroup decorBar;
    private ViewGroup filterBar;

    /**
     * Views of the per-tool screen: itemsBox receives the generated item views and its tag holds
     * the currently highlighted item layout; stickerBar hosts the quick sticker grid.
     */
    private ViewGroup etTopBar;
    private ViewGroup itemsBar;
    private ViewGroup stickerBar;
    private ViewGroup itemsBox;

    private TextView etTitle;
    private TextView messageText;
    private TextView valueText;
    private SeekBar seekBar;

    /**
     * Two optional per-tool buttons hidden by openEditor and shown by loadEffectItems for some
     * modes; clicks forward 1 or 2 to editorView.applyEffect.
     */
    private ImageButton extraButton;
    private ImageButton extraButton2;
    private ImageView autoRetouchIcon;

    private MEditorView editorView = null;

    /**
     * Tints applied through LightingColorFilter(color, 1): colorActive marks the open bar's icon
     * and label, colorInactive the closed ones and an enabled extra button, colorMuted a disabled
     * extra button.
     */
    private final int colorActive = Color.rgb(255, 35, 145);
    private final int colorInactive = Color.rgb(72, 72, 72);
    private final int colorMuted = Color.rgb(145, 145, 145);

    /**
     * Holds -1 while no tool is open; openEditor stores the chosen mode, showStickers reads it to
     * choose sticker folders, and exitEditor reads it before resetting it to -1.
     */
    public boolean inEditMode = false;
    public int currentMode = -1;

    /**
     * Set by the Done button and by sticker additions, cleared after a successful save; when set,
     * leaving by back or the back button opens the save-changes dialog instead of finishing.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Decides what the Facebook sign-in callback registered in onResume does once a user name
     * arrives: true shares the app link, false posts the saved photo. The two sign-in paths set it
     * just before calling FbMgr.signIn.
     */
    private boolean shareAppOnWall = true;
    /**
     * Text posted with the photo; it is copied from the comment field when the Facebook button is
     * pressed and replaced by a resource string when that field is empty.
     */
    private String photoComment = "";

    /**
     * photoName is kept across saves, so repeated saves write the same file until the save panel's
     * new-photo button clears it; photoPath is rebuilt from it on each save and is what every
     * share target sends.
     */
    public String photoPath = null, photoName = null;

    /**
     * Face results from NativeFunc.facialDetect: faceRects has room for 20 floats, and
     * applyResultTo reads its first four as a left, top, right, bottom rectangle whenever
     * faceCount is above zero.
     */
    private int faceCount = 0;
    private float[] faceRects = new float[20];

    /**
     * One entry in a tool's item strip: the asset path, a display name derived from the file name,
     * the decoded thumbnail and the entry's position in effectItems.
     */
    class EffectItem {
        public String path, name;
        public Bitmap thumbnail;
        public int index;
    }

    /**
     * Filled in loadEffectItems' background step and read on the UI thread by buildEffectItemViews
     * and the item click handlers; its thumbnails are recycled before it is refilled and again
     * when exitEditor runs.
     */
    private List<EffectItem> effectItems = new ArrayList<>();

    /* QUICK RESOURCES - STICKER/TEXT/DRAW */

    private GridView quickGrid = null;
    private TextView quickTitle = null;
    /**
     * Asset paths shown in the quick grid; the grid click handler indexes this list by position,
     * so it has to match what was last passed to quickAdapter.setData.
     */
    private List<String> stickerPaths = new ArrayList<>();
    private StickerAdapter quickAdapter = null;

    /* REQUEST CODES */

    public final int requestOpenImage   = 5001;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult's switch,
     * alongside the Facebook session's own code.
     */
    public final int requestAsset       = 5002;
    public final int requestText        = 5003;
    public final int requestExtra       = 5004;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.beauty_editor);
        // Stored before initViews because the editor view, dialogs and listeners created there
        // take it as their Context.
        instance= this;

        initViews();

        AppUtil.changeAppBrightness(instance, 0.6f);

        /* PROCESS INTENT DATA */

        try {
            // FIRST LAUNCH -> LOAD A NEW PHOTO
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // A launch with Mode set to "EXTERNAL" and an image URI as the intent data loads that
            // image directly; every other launch, and EXTERNAL without data, opens the system
            // picker, whose result comes back through onActivityResult under requestOpenImage.
            String intentMode = extras.getString("Mode");

            if (intentMode != null && intentMode.equals("EXTERNAL")) {
                Uri photoUri = intent.getData();
                if (photoUri != null)
                    loadNewPhoto(intentMode, photoUri);
                else
                    pickImage(requestOpenImage);
            }
            else {
                pickImage( requestOpenImage);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the layout regions, creates the editor view and adds it to photoLayout, wires the
     * back, save, share and compare controls, then runs the per-area init methods. editorView has
     * to exist before initEditTools, which hands it the hint view.
     */
    public void initViews() {
        photoLayout	  = (ViewGroup)findViewById(R.id.photoLayout);
        mainLayout	  = (ViewGroup)findViewById(R.id.mainLayout);
        editLayout	  = (ViewGroup)findViewById(R.id.editLayout);
        saveLayout    = (ViewGroup)findViewById(R.id.saveLayout);

        topBar        = (ViewGroup)findViewById(R.id.vTopBar);
        mainBar       = (ViewGroup)findViewById(R.id.vMainBar);
        beautyBar     = (ViewGroup)findViewById(R.id.vBeautyBar);
        imageBar      = (ViewGroup)findViewById(R.id.vImageBar);
        decorBar      = (ViewGroup)findViewById(R.id.vDecorBar);
        filterBar     = (ViewGroup)findViewById(R.id.vFilterBar);

        editorView = new MEditorView(instance);

        // Three star images given to the editor view; runAutoRetouch later starts its twinkle
        // animation, which draws with them.
        Bitmap[] animBitmaps = new Bitmap[] {
                BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue),
                BitmapFactory.decodeResource(getResources(), R.drawable.star2_red),
                BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow)
        };
        editorView.setAnimBitmaps(animBitmaps);
        editorView.setEtMode(0);

        // Both callbacks are left empty, so the editor view's ready and reset events cause nothing
        // on this screen.
        editorView.setListener(new MatrixImageView.Callback() {
            @Override
            public void onReady() {}
            @Override
            public void onReset() {}
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // MATCH_PARENT in both directions makes the editor view fill photoLayout; it is the only
        // child until releasePhoto removes all views.
        photoLayout.addView(editorView, params);

        // REGISTER CLICK CALLBACKS

        ViewGroup vBack = findViewById(R.id.vBack);
        // Same exit rule as the back key outside the tool and save screens: with unsaved changes
        // the user is asked to save, otherwise bitmaps are released and the activity finishes.
        vBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();

                if (hasUnsavedChanges)
                    showSaveChangeDialog();
                else {
                    editorView.releaseBitmaps();
                    finish();
                }
            }
        });


        ImageButton btnShare = (ImageButton)findViewById(R.id.btShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                // Action 1 saves the PNG and then opens the share chooser on it; the save button
                // below passes 0, which saves and then shows the saved panel and dialog.
                saveOrSharePhoto(1);
            }
        });

        ImageButton btnSave = (ImageButton)findViewById(R.id.btSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                saveOrSharePhoto(0);
            }
        });

        final Button btnCompare = (Button)findViewById(R.id.btCompare);
        // Holding the button shows the photo as first loaded: on press the editor's own drawing is
        // suspended and the bitmap is refilled from native slot 0, which nativeInitPhoto filled;
        // on release drawing resumes and the bitmap is refilled from slot 1. Returning true keeps
        // the up event coming to this listener.
        btnCompare.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnCompare.setBackgroundResource(R.drawable.btn_round_on);
                    editorView.setSkipDraw(true);
                    refreshPhotoOnUi(0);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnCompare.setBackgroundResource(R.drawable.btn_round_off);
                    editorView.setSkipDraw(false);
                    refreshPhotoOnUi(1);
                }
                return true;
            }
        });

        // init other components
        initEditTools();
        initMainBar();
        initBeautyButtons();
        initImageButtons();
        initDecorButtons();
        initFilterButtons();
        initSaveViews();
        initQuickGrid();
    }

    /**
     * Wires the per-tool screen: title and message views, the compare button, the two extra
     * buttons, the value seek bar, and Cancel and Done, which both leave through exitEditor.
     */
    public void initEditTools() {
        etTopBar      = (ViewGroup)findViewById(R.id.vEtTopBar);
        itemsBar      = (ViewGroup)findViewById(R.id.vItemsBar);
        stickerBar    = (ViewGroup)findViewById(R.id.vStickerBar);
        itemsBox      = (ViewGroup)findViewById(R.id.vItemsBox);

        etTitle = (TextView)findViewById(R.id.tvEtTitle);
        valueText   = (TextView)findViewById(R.id.tvShowVal);
        messageText = (TextView)findViewById(R.id.tvShowMsg);

        // SETUP HINT FOR FACIAL EDITOR
        ImageView imageView = (ImageView)findViewById(R.id.ivEtHint);
        // The editor view receives the hint image view and controls it itself.
        editorView.setHintView(imageView);

        // SETUP COMPARE BUTTON EVENTS

        final Button btnCompare = (Button)findViewById(R.id.btEtCompare);
        // Same press-and-hold comparison as the main screen's button, except that release refills
        // the bitmap from native slot 2 rather than slot 1, for use while a tool is open.
        btnCompare.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnCompare.setBackgroundResource(R.drawable.btn_round_on);
                    editorView.setSkipDraw(true);
                    refreshPhotoOnUi(0);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnCompare.setBackgroundResource(R.drawable.btn_round_off);
                    editorView.setSkipDraw(false);
                    refreshPhotoOnUi(2);
                }
                return true;
            }
        });


        // SETUP EXTRA BUTTONS

        extraButton = (ImageButton)findViewById(R.id.btEtExtra);
        extraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                editorView.applyEffect(1);
            }
        });

        extraButton2 = (ImageButton)findViewById(R.id.btEtExtra2);
        extraButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                editorView.applyEffect( 2);
            }
        });

        // Both extra buttons start with the inactive tint; setExtraButton changes tint and
        // background per mode when loadEffectItems shows them.
        extraButton.setColorFilter(new LightingColorFilter(colorInactive, 1));
        extraButton2.setColorFilter(new LightingColorFilter(colorInactive, 1));

        seekBar	= (SeekBar)findViewById(R.id.sbMainVal);
        // While dragging, only user-driven changes update the value label and call applyIntensity;
        // when the finger lifts, the label hides and applyLevel receives the final value. Calls to
        // setProgress from code, such as those in loadEffectItems, arrive with fromUser false and
        // so never reach the editor.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                valueText.setVisibility(View.GONE);
                editorView.applyLevel(seekBar.getProgress());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                valueText.setText("" + progress);
                valueText.setVisibility(View.VISIBLE);
                editorView.applyIntensity(progress);
            }
        });

        // SETUP MAIN EDIT BUTTONS

        ImageButton btnEtCancel = (ImageButton)findViewById(R.id.btEtCancel);
        btnEtCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                // Cancel discards the tool's result; exitEditor(false) refills the bitmap from
                // slot 1, which openEditor filled when the tool opened.
                exitEditor(false);
            }
        });

        ImageButton btnEtDone = (ImageButton)findViewById(R.id.btEtDone);
        btnEtDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                // Done keeps the tool's result, and the unsaved flag is raised afterwards so a
                // later back press asks whether to save.
                exitEditor(true);
                hasUnsavedChanges = true;
                Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wires the four main-bar tabs so that at most one sub-bar is open at a time, using view tags
     * as the only record of which bar is open.
     */
    public void initMainBar() {

        final ImageView imgEdit = (ImageView)findViewById(R.id.ivMbEdit);
        final TextView txtEdit = (TextView)findViewById(R.id.tvMbEdit);
        // Tag chain used by every handler here and by the save panel: sub-bar tag points to its
        // icon, icon tag points to its label, so closing any open bar only needs mainBar's tag.
        imageBar.setTag(imgEdit);
        imgEdit.setTag(txtEdit);

        final ImageView imgBeauty = (ImageView)findViewById(R.id.ivMbBeauty);
        final TextView txtBeauty = (TextView)findViewById(R.id.tvMbBeauty);
        beautyBar.setTag(imgBeauty);
        imgBeauty.setTag(txtBeauty);

        final ImageView imgDecor = (ImageView)findViewById(R.id.ivMbDecor);
        final TextView txtDecor = (TextView)findViewById(R.id.tvMbDecor);
        decorBar.setTag(imgDecor);
        imgDecor.setTag(txtDecor);

        final ImageView imgFilter = (ImageView)findViewById(R.id.ivMbFilter);
        final TextView txtFilter = (TextView)findViewById(R.id.tvMbFilter);
        filterBar.setTag(imgFilter);
        imgFilter.setTag(txtFilter);

        View vMbEdit = findViewById(R.id.vMbEdit);
        // Tapping Edit while Beauty is open hides beautyBar, reaches its icon and label through
        // the tags to grey them, shows imageBar in the active colour and stores imageBar in
        // mainBar's tag. Tapping Edit again closes it and clears the tag. The other three handlers
        // repeat this for their own bars.
        vMbEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                ViewGroup activeBar = (ViewGroup)mainBar.getTag();
                if (activeBar == imageBar) {
                    // CLOSE THE IMAGE BAR
                    imageBar.setVisibility(View.GONE);
                    imgEdit.setColorFilter(new LightingColorFilter(colorInactive, 1));
                    txtEdit.setTextColor(colorInactive);
                    mainBar.setTag(null);
                }
                else {
                    if (activeBar != null) {
                        activeBar.setVisibility(View.GONE);
                        ImageView img = (ImageView)activeBar.getTag();
                        img.setColorFilter(new LightingColorFilter(colorInactive, 1));
                        TextView tv = (TextView)img.getTag();
                        tv.setTextColor(colorInactive);
                    }
                    imageBar.setVisibility(View.VISIBLE);
                    imgEdit.setColorFilter(new LightingColorFilter(colorActive, 1));
                    txtEdit.setTextColor(colorActive);
                    mainBar.setTag(imageBar);
                }
            }
        });

        View vMbBeauty = findViewById(R.id.vMbBeauty);
        vMbBeauty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                ViewGroup activeBar = (ViewGroup)mainBar.getTag();
                if (activeBar == beautyBar) {
                    // CLOSE THE BEAUTY BAR
                    beautyBar.setVisibility(View.GONE);
                    imgBeauty.setColorFilter(new LightingColorFilter(colorInactive, 1));
                    txtBeauty.setTextColor(colorInactive);
                    mainBar.setTag(null);
                }
                else {
                    if (activeBar != null) {
                        activeBar.setVisibility(View.GONE);
                        ImageView img = (ImageView)activeBar.getTag();
                        img.setColorFilter(new LightingColorFilter(colorInactive, 1));
                        TextView tv = (TextView)img.getTag();
                        tv.setTextColor(colorInactive);
                    }
                    beautyBar.setVisibility(View.VISIBLE);
                    imgBeauty.setColorFilter(new LightingColorFilter(colorActive, 1));
                    txtBeauty.setTextColor(colorActive);
                    mainBar.setTag(beautyBar);
                }
            }
        });

        View vMbDecor = findViewById(R.id.vMbDecor);
        vMbDecor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                ViewGroup activeBar = (ViewGroup)mainBar.getTag();
                if (activeBar == decorBar) {
                    // CLOSE THE DECOR BAR
                    decorBar.setVisibility(View.GONE);
                    imgDecor.setColorFilter(new LightingColorFilter(colorInactive, 1));
                    txtDecor.setTextColor(colorInactive);
                    mainBar.setTag(null);
                }
                else {
                    if (activeBar != null) {
                        activeBar.setVisibility(View.GONE);
                        ImageView img = (ImageView)activeBar.getTag();
                        img.setColorFilter(new LightingColorFilter(colorInactive, 1));
                        TextView tv = (TextView)img.getTag();
                        tv.setTextColor(colorInactive);
                    }
                    decorBar.setVisibility(View.VISIBLE);
                    imgDecor.setColorFilter(new LightingColorFilter(colorActive, 1));
                    txtDecor.setTextColor(colorActive);
                    mainBar.setTag(decorBar);
                }
            }
        });

        View vMbFilter = findViewById(R.id.vMbFilter);
        vMbFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                ViewGroup activeBar = (ViewGroup)mainBar.getTag();
                if (activeBar == filterBar) {
                    // CLOSE THE FILTER BAR
                    filterBar.setVisibility(View.GONE);
                    imgFilter.setColorFilter(new LightingColorFilter(colorInactive, 1));
                    txtFilter.setTextColor(colorInactive);
                    mainBar.setTag(null);
                }
                else {
                    if (activeBar != null) {
                        activeBar.setVisibility(View.GONE);
                        ImageView img = (ImageView)activeBar.getTag();
                        img.setColorFilter(new LightingColorFilter(colorInactive, 1));
                        TextView tv = (TextView)img.getTag();
                        tv.setTextColor(colorInactive);
                    }
                    filterBar.setVisibility(View.VISIBLE);
                    imgFilter.setColorFilter(new LightingColorFilter(colorActive, 1));
                    txtFilter.setTextColor(colorActive);
                    mainBar.setTag(filterBar);
                }
            }
        });

        // All four tabs start greyed; loadNewPhoto later opens and highlights the beauty bar once
        // a photo has loaded.
        imgEdit.setColorFilter(new LightingColorFilter(colorInactive, 1));
        imgBeauty.setColorFilter(new LightingColorFilter(colorInactive, 1));
        imgDecor.setColorFilter(new LightingColorFilter(colorInactive, 1));
        imgFilter.setColorFilter(new LightingColorFilter(colorInactive, 1));
    }

    // Init buttons trigger for SAVE/SHARE view

    public void initSaveViews() {

        // Closing the save panel returns to the main screen with the photo and its saved file
        // unchanged.
        ImageButton btnSvBack = (ImageButton)findViewById(R.id.btSvBack);
        btnSvBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                saveLayout.setVisibility(View.GONE);
            }
        });

        ImageButton btnSvBeauty = (ImageButton)findViewById(R.id.btSvBeauty);
        btnSvBeauty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                // Starts over with another photo. Clearing photoName makes the next save generate
                // a fresh file name; the open bar is closed the same way the main-bar handlers
                // close it; the editor's bitmaps are released before the picker opens. The new
                // image arrives through onActivityResult and loadNewPhoto.
                photoName = null; photoPath = null;
                saveLayout.setVisibility(View.GONE);
                // to select new photo to edit
                ViewGroup activeBar = (ViewGroup)mainBar.getTag();
                if (activeBar != null) {
                    activeBar.setVisibility(View.GONE);
                    ImageView img = (ImageView)activeBar.getTag();
                    img.setColorFilter(new LightingColorFilter(colorInactive, 1));
                    TextView tv = (TextView)img.getTag();
                    tv.setTextColor(colorInactive);
                }
                mainBar.setTag(null);

                // Reset edit view & bitmap
                editorView.releaseBitmaps();

                // Pick new image
                pickImage(requestOpenImage);
            }
        });

        ImageButton btnSvHome = (ImageButton)findViewById(R.id.btSvHome);
        btnSvHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                editorView.releaseBitmaps();
                finish();
            }
        });

        final EditText comment = (EditText)findViewById(R.id.etSvComment);
        // Filled once at init time, when photoComment is still empty; later edits are read back
        // only when the Facebook button is pressed.
        comment.setText(photoComment);

        Button btnSvFacebook = (Button)findViewById(R.id.btSvFacebook);
        btnSvFacebook.setVisibility(View.VISIBLE);

        btnSvFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posting needs a connection, so the check comes first and returns with a toast
                // when there is none.
                if (!AppUtil.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    photoComment = comment.getText().toString();
                    // An empty comment is replaced by the string AppUtil.getStringRS returns for
                    // that resource id before posting.
                    if (photoComment.length() <= 0)
                        photoComment = AppUtil.getStringRS(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle);

                    // When signed in, the photo at photoPath is posted at once; otherwise
                    // shareAppOnWall is set to false so that the sign-in callback registered in
                    // onResume posts the photo rather than the app link.
                    if (FbMgr.isSignedIn()) {
                        FbMgr.postPhotoToWall(photoPath, photoComment);
                    } else {
                        // DO SIGN-IN FACEBOOK AND GET TOKEN
                        shareAppOnWall = false;
                        FbMgr.signIn();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        Button btnSvGPlus = (Button)findViewById(R.id.btSvGPlus);
        btnSvGPlus.setVisibility(View.GONE);

        Button btnSvInsta = (Button)findViewById(R.id.btSvInsta);
        btnSvInsta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both share targets send photoPath, the file written by the last save, so they
                // are reached only from the save panel after a save.
                SysHelper.shareToInstagram(instance, photoPath);
            }
        });

        Button btnSvShare = (Button)findViewById(R.id.btSvShmore);
        btnSvShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SysHelper.sharePhotoChooser(instance, photoPath);
            }
        });
    }

    /**
     * Wires the beauty tools, which open modes 20 to 27; the numbers must match the cases in
     * openEditor and the mode lists in loadEffectItems, buildEffectItemViews and exitEditor.
     */
    public void initBeautyButtons() {
        autoRetouchIcon = (ImageView)findViewById(R.id.ivBbAutoRet);

        View btnAutoRetouch = findViewById(R.id.vBbAutoRet);
        btnAutoRetouch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(20, -1);
            }
        });

        // The auto-retouch icon gets a fixed tint of its own instead of the active or inactive
        // colour.
        int freeColor = Color.parseColor("#9051db");
        autoRetouchIcon.setColorFilter(new LightingColorFilter(freeColor, 1));

        View btnSmooth = findViewById(R.id.vBbSmooth);
        btnSmooth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(21, -1);
            }
        });

        View btnWhiten = findViewById(R.id.vBbWhiten);
        btnWhiten.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(22, -1);
            }
        });

        View btnReshape = findViewById(R.id.vBbReshape);
        btnReshape.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(23, -1);
            }
        });

        View btnSlim = findViewById(R.id.vBbSlim);
        btnSlim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(24, -1);
            }
        });

        View btnBlemish = findViewById(R.id.vBbBlemish);
        btnBlemish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(25, -1);
            }
        });

        View btnHealing = findViewById(R.id.vBbHealAcne);
        btnHealing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(26, -1);
            }
        });

        View btnTaller = findViewById(R.id.vBbTaller);
        btnTaller.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();

                // While AppShare reports the feature as locked for its counter, the tap opens the
                // share dialog instead of the tool; a successful share or rating there calls
                // markFeatureUnlocked.
                if (AppShare.isFeaLock(AppShare.counter)) {
                    showShareAppDialog();
                }
                else {
                    openEditor(27, -1);
                }
            }
        });

        // The locked or unlocked background is chosen once here; markFeatureUnlocked swaps it
        // later without rebuilding the bar.
        if (AppShare.isFeaLock(AppShare.counter))
            btnTaller.setBackgroundResource(com.facebook.R.id.search_button);
        else
            btnTaller.setBackgroundResource(com.facebook.R.id.scrollView);
    }

    /**
     * Wires the decoration tools: fun face (mode 45, behind the same lock as the taller tool),
     * frames (42), holiday frames (50), flares (43) and stickers (40).
     */
    public void initDecorButtons() {
        View vDcFunFace = findViewById(R.id.vDcFunFace);
        vDcFunFace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();

                if (AppShare.isFeaLock(AppShare.counter)) {
                    showShareAppDialog();
                }
                else {
                    openEditor(45, -1);
                }
            }
        });

        // Background reflects the lock state at init time, like the taller button.
        if (AppShare.isFeaLock(AppShare.counter))
            vDcFunFace.setBackgroundResource(com.facebook.R.id.search_button);
        else
            vDcFunFace.setBackgroundResource(com.facebook.R.id.scrollView);

        View vDcFrame = findViewById(R.id.vDcFrame);
        vDcFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(42, -1);
            }
        });

        View vFrmXmas = findViewById(R.id.vDcFrmXmas);
        vFrmXmas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(50, -1);
            }
        });

        View vDcFlare = findViewById(R.id.vDcFlare);
        vDcFlare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(43, -1);
            }
        });

        View vDcSticker = findViewById(R.id.vDcSticker);
        vDcSticker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                // Sticker mode 40 opens with no preselected category, so the quick sticker bar
                // stays hidden until an item is tapped.
                openEditor(40, -1);
            }
        });

        View vDcText = findViewById(R.id.vDcText);
        vDcText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
            }
        });

        View vDcDraw = findViewById(R.id.vDcDraw);
        vDcDraw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
            }
        });
    }

    /**
     * Wires the filter tools; both open with item 0 selected, which buildEffectItemViews
     * highlights and which is passed on to applyModeParam.
     */
    public void initFilterButtons() {
        final View btnSweet = findViewById(R.id.vFbSweet);
        btnSweet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(60, 0);
            }
        });

        final View btnSpark = findViewById(R.id.vFbSpark);
        btnSpark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(61, 0);
            }
        });
    }

    /**
     * Wires the image tools, modes 1 to 9. A second argument of -1 highlights no item; crop opens
     * with item 1 highlighted and focus with item 0.
     */
    public void initImageButtons() {
        View btnCrop = findViewById(R.id.vImCrop);
        btnCrop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(1, 1);
            }
        });

        View btnRotate = findViewById(R.id.vImRotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(2, -1);
            }
        });

        View btnAdjust = findViewById(R.id.vImAdjust);
        btnAdjust.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(3, -1);
            }
        });

        View btnExposure = findViewById(R.id.vImExposure);
        btnExposure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(4, -1);
            }
        });

        View btnFocus = findViewById(R.id.vImFocus);
        btnFocus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(5, 0);
            }
        });

        View btnSplash = findViewById(R.id.vImSplash);
        btnSplash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(7, -1);
            }
        });

        View btnWhiten = findViewById(R.id.vImWhiten);
        btnWhiten.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(8, -1);
            }
        });

        View btnBlur = findViewById(R.id.vImBlur);
        btnBlur.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showClickAds();
                openEditor(9, -1);
            }
        });
    }

    /* =====================================================
        PROCESSING FUNCTION ============================= */

    public void runAutoRetouch(final Bitmap bitmap) {
        // Runs face detection and the native auto retouch in the background with a loading
        // indicator, then hands the face rectangles to the editor view and starts the twinkle
        // animation. It is used only for the first photo of the process, from loadNewPhoto.
        Log.d(TAG, "# doBeautyFirstLaunch... ");

        new AsyncTask() {
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
            }

            protected Object doInBackground(Object[] params) {
                try {
                    // Order matters here: detection fills faceRects first, then the retouch runs
                    // between onStartEditor(20) and onEndEditor(1), the same mode number
                    // openEditor uses for auto beauty retouch.
                    faceCount = NativeFunc.facialDetect(faceRects, 5);
                    NativeFunc.onStartEditor(20);
                    ImageProc.nativeAutoRetouch(bitmap, 2, 30);
                    NativeFunc.onEndEditor( 1);
                    return faceCount;
                }
                catch (Exception ex) { ex.printStackTrace(); }
                // Any failure returns 0, so the post step takes the no-face branch and clears the
                // editor's face points.
                return 0;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // The background step always returns an Integer, so the cast holds; the face count
                // field itself is what the editor view receives.
                if ((Integer)result > 0)
                    editorView.setFacePoints(faceCount, faceRects);
                else
                    editorView.setFacePoints(0, null);
                // run animation
                editorView.startTwinkle(20);
                mainLayout.invalidate();
            }
        }.execute();
    }

    /**
     * Copies the given native slot into the editor's bitmap and redraws it. runOnUiThread runs
     * this at once when called on the UI thread, as from the compare buttons, and posts it
     * otherwise.
     */
    public void refreshPhotoOnUi(final int mode) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    nativeGetPhoto(editorView.photo, mode);
                    editorView.invalidate();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the shared state in AppShare and switches the taller button and vFbInsta to their
     * unlocked background. It is called after a Facebook share succeeds and when the rate button
     * is used.
     */
    public void markFeatureUnlocked() {
        try {
            AppShare.setShared(AppShare.counter);
            View vBbTaller = findViewById(R.id.vBbTaller);
            vBbTaller.setBackgroundResource(com.facebook.R.id.scrollView);

            View vFbInsta = findViewById(R.id.vFbInsta);
            vFbInsta.setBackgroundResource(com.facebook.R.id.scrollView);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read by code outside this class; it returns the bar's position even while the bar is hidden.
     */
    public int getSeekProgress() {
        return seekBar.getProgress();
    }

    /**
     * Also makes the bar visible, which is how loadEffectItems reveals it for the modes that use
     * it after hiding it in its pre-step.
     */
    public void setSeekProgress(int value) {
        seekBar.setProgress(value);
        seekBar.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    public void setExtraButton(int index, boolean enable) {
        try {
            // Index 1 selects the first extra button; any other value selects the second. Enabled
            // buttons get the inactive tint, disabled ones the muted tint.
            ImageButton btn = (index == 1)? extraButton: extraButton2;
            if (enable) {
                btn.setColorFilter(new LightingColorFilter(colorInactive, 1));
                btn.setBackgroundResource(com.facebook.R.id.search_bar);
            }
            else {
                btn.setColorFilter(new LightingColorFilter(colorMuted, 1));
                btn.setBackgroundResource(com.facebook.R.id.search_badge);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setSeekVisible(boolean visible) {
        if (visible)
            seekBar.setVisibility(View.VISIBLE);
        else
            seekBar.setVisibility(View.GONE);
    }

    /**
     * The message is set and then faded out over 1200 ms by AnimLib.
     */
    public void showMessage(String msg) {
        messageText.setText(msg);
        AnimLib.fadeOut(messageText, 1200);
    }

    /**
     * Opens the system image picker; the chosen URI comes back to onActivityResult under the given
     * request code. On SDK 19 and above the document picker limited to openable images is used,
     * otherwise the media store's pick action.
     */
    public void pickImage(int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            }
            else {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, requestCode);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyResultTo(Bitmap result) {
        try {
            // Paints the current photo into result with SRC_IN, so photo pixels land only where
            // result already has opaque pixels and the thumbnail's own transparency acts as a
            // mask. With faces found, the source is the first face rectangle, otherwise the whole
            // photo. Example: a 1280x960 photo and a 100x100 thumbnail with no faces; the full
            // 1280x960 area is scaled into 100x100.
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            int width = editorView.photo.getWidth();
            int height = editorView.photo.getHeight();

            Rect srcRect = new Rect(0, 0, width, height);
            if (faceCount > 0) {
                srcRect.set((int)faceRects[0], (int)faceRects[1],
                        (int)faceRects[2], (int)faceRects[3]);
            }
            Rect dstRect = new Rect(0, 0, result.getWidth(), result.getHeight());
            canvas.drawBitmap(editorView.photo, srcRect, dstRect, paint);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadEffectItems(final int mode, final int selectedIndex) {
        // Replaces the tool's item strip: the pre-step clears the old views and hides the seek
        // bar, the background step rebuilds effectItems from the mode's asset folder, and the post
        // step builds the views, sets the seek bar and extra buttons for the mode and finally
        // calls applyModeParam.
        Log.d(TAG, "# doInitSubItems... ");

        new AsyncTask() {
            protected void onPreExecute() {
                super.onPreExecute();
                itemsBox.removeAllViews();
                seekBar.setVisibility(View.GONE);
                AppUtil.showLoading(instance);
            }

            protected Object doInBackground(Object[] params) {
                try {
                    // CLEAR OLD AND RECYCLE PRODUCE THUMBNAILS
                    for (int i=0; i<effectItems.size(); i++) {
                        // The old thumbnails are recycled before the list is cleared; the old item
                        // views were already removed in the pre-step, so nothing still draws them.
                        EffectItem item = effectItems.get(i);
                        if (item.thumbnail != null) item.thumbnail.recycle();
                        item.thumbnail = null;
                    }
                    effectItems.clear();

                    // ACQUIRE ALL ASSET NAMES HERE
                    int scale = 1;
                    // scale is passed to ResMgr.getBitmapPath for every thumbnail. The frame and
                    // scene folders use 8, and useOutBitmap makes their first item decode with 1
                    // instead.
                    boolean useOutBitmap = false;

                    List<String> assetNames = new ArrayList<>();
                    // Mode to asset folder: 20 has its own retouch folder, the smoothing,
                    // whitening, reshape, slim, blemish, acne, taller, exposure, whiten, blur and
                    // splash modes share one help folder, and the rest each have their own. Any
                    // other mode gets no folder, so the list stays empty and no item views are
                    // built.
                    if (mode == 20) {
                        ResMgr.getFolderFiles("beauty_retouch_ics", assetNames);
                    }
                    else if (mode == 21 ||
                            mode == 22 ||
                            mode == 24 ||
                            mode == 23 ||
                            mode == 25 ||
                            mode == 26 ||
                            mode == 27 ||
                            mode == 4 ||
                            mode == 8 ||
                            mode == 9 ||
                            mode == 7) {
                        ResMgr.getFolderFiles("beauty_help_ics", assetNames);
                    }
                    else if (mode == 1) {
                        ResMgr.getFolderFiles("image_crop_ics", assetNames);
                    }
                    else if (mode == 2) {
                        ResMgr.getFolderFiles("image_rotate_ics", assetNames);
                    }
                    else if (mode == 3) {
                        ResMgr.getFolderFiles("image_adjust_ics", assetNames);
                    }
                    else if (mode == 5) {
                        ResMgr.getFolderFiles("image_focus_ics", assetNames);
                    }
                    else if (mode == 60) {
                        ResMgr.getFolderFiles("texfilter_beauty1_ics", assetNames);
                    }
                    else if (mode == 61) {
                        ResMgr.getFolderFiles("texfilter_beauty2_ics", assetNames);
                    }
                    else if (mode == 62) {
                        ResMgr.getFolderFiles("texfilter_insta_ics", assetNames);
                    }
                    else if (mode == 40) {
                        ResMgr.getFolderFiles("decor_stickers", assetNames);
                    }
                    else if (mode == 45) {
                        ResMgr.getFolderFiles("decor_funface", assetNames);
                    }
                    else if (mode == 42) {
                        ResMgr.getFolderFiles("decor_frames", assetNames);
                        scale = 8;
                        useOutBitmap = true;
                    }
                    else if (mode == 50) {
                        ResMgr.getFolderFiles("decor_frames_xmas", assetNames);
                        scale = 8;
                        useOutBitmap = true;
                    }
                    else if (mode == 43) {
                        ResMgr.getFolderFiles("decor_scenes", assetNames);
                        scale = 8;
                        useOutBitmap = true;
                    }
                    else {
                        scale = 2;
                    }

                    // CREATE `THUMBNAIL` BITMAPS
                    for (int i=0; i<assetNames.size(); i++) {
                        // Each asset becomes one EffectItem whose index is its position in the
                        // folder listing.
                        String assetPath = assetNames.get(i);
                        EffectItem efItem = new EffectItem();
                        efItem.index = i;
                        efItem.path = assetPath;

                        // Decode thumbnail from resources
                        efItem.thumbnail = ResMgr.getBitmapPath(assetPath,
                                (i == 0 && useOutBitmap)? 1: scale);

                        // First item shows the current photo
                        if (i == 0 && (MEditorView.isModeFilter(mode) || mode == 20))
                            applyResultTo(efItem.thumbnail);

                        // CREATE NAME FOR EACH ITEM
                        int index1 = assetPath.lastIndexOf('/');
                        // The display name is the file name without folder and extension. Example:
                        // "beauty_help_ics/01-Smooth.png" becomes "01-Smooth", and since its third
                        // character is '-', the first three characters are dropped, giving
                        // "Smooth". A name such as ".png" keeps its dot because point must be
                        // above zero.
                        String name = assetPath.substring(index1+1);
                        int point = name.lastIndexOf('.');
                        if (point > 0) name = name.substring(0, point);

                        // remove pre-number letters
                        efItem.name = name;
                        // Only names of at least three characters with '-' at index 2 lose their
                        // two-character prefix and the dash; other names are shown as they are.
                        if (efItem.name.length() > 2 && efItem.name.charAt(2) == '-')
                            efItem.name = efItem.name.substring(3);

                        effectItems.add(efItem);

                    }
                }
                catch (Exception ex) { ex.printStackTrace(); }
                // Returns true even after an exception, so the post step runs with whatever items
                // were loaded before the failure.
                return true;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // UPDATE UI WITH THE LOADED SUB ITEMS
                if (effectItems.size() > 0)
                    buildEffectItemViews(mode, selectedIndex);

                // The bar is still hidden here, and this setProgress is not user-driven, so the
                // editor is not told; modes that need the bar show it through setSeekProgress
                // below.
                seekBar.setProgress(50);

                // Seekbar state and Extra button visibility depends on each modes
                if (mode == 21
                        || mode == 22
                        || mode == 23
                        || mode == 27
                        || mode == 4) {
                    // These modes open with the bar visible at 2; modes not listed in this chain
                    // leave the bar hidden.
                    setSeekProgress(2);
                }
                else if (mode == 24) {
                    // Mode 24 shows the first extra button as a disabled undo; the editor view
                    // enables it through setExtraButton.
                    extraButton.setVisibility(View.VISIBLE);
                    extraButton.setImageResource(R.drawable.ic_extra_undo);
                    setExtraButton(1,false);
                }
                else if (mode == 25) {
                    // Blemish and acne modes open with the bar at 60 and the second extra button
                    // as a disabled undo.
                    setSeekProgress(60);
                    extraButton2.setVisibility(View.VISIBLE);
                    extraButton2.setImageResource(R.drawable.ic_extra_undo);
                    setExtraButton(2,false);
                }
                else if (mode == 26) {
                    setSeekProgress(60);
                    extraButton2.setVisibility(View.VISIBLE);
                    extraButton2.setImageResource(R.drawable.ic_extra_undo);
                    setExtraButton(2,false);
                }
                else if (mode == 5 || mode == 7) {
                    // Focus and splash modes show the second extra button enabled with the swap
                    // icon.
                    setSeekProgress(50);
                    extraButton2.setVisibility(View.VISIBLE);
                    extraButton2.setImageResource(R.drawable.ic_extra_swap);
                    setExtraButton(2,true);
                }
                else if (mode == 8 ||
                        mode == 9 ||
                        mode == 43) {
                    setSeekProgress(50);
                }
                else if (mode == 40 ||
                        mode == 45) {
                    // For stickers and fun faces, a non-negative selection loads that category
                    // into the quick grid right away.
                    if (selectedIndex >= 0)
                       showStickers(selectedIndex);
                }

                // Called last, after the seek bar and extra buttons are set, so the editor view
                // starts the mode with the UI already in its initial state.
                editorView.applyModeParam(mode, selectedIndex);
            }
        }.execute();
    }

    public void buildEffectItemViews(final int mode, final int selectedIndex) {
        // Builds one vertical item layout per effectItem in itemsBox. Items are 55 dp tall with 35
        // dp images by default; frame and scene modes use 55 dp wide, 45 dp images and no label;
        // other modes MEditorView.isModeFilter accepts use 60 dp tall items with 40 dp images.
        try {
            int mw = LinearLayout.LayoutParams.WRAP_CONTENT;
            int mh = AppUtil.dp2Px(55);
            int mSize = AppUtil.dp2Px(35);
            boolean addText = true;

            if (mode == 42 || mode == 50 || mode == 43) {
                mw = AppUtil.dp2Px(55);
                mSize = AppUtil.dp2Px(45);
                addText = false;
            }
            else if (MEditorView.isModeFilter(mode)) {
                mh = AppUtil.dp2Px(60);
                mSize = AppUtil.dp2Px(40);
            }

            // Toggle modes treat items as plain buttons: they get the toggle background, every tap
            // goes straight to applyItem, and itemsBox's tag is never used to track a selection.
            final boolean isToggle = (mode == 2 ||
                    mode == 4 || mode == 7 ||
                    mode == 8 || mode == 9 ||
                    mode == 21 || mode == 22 ||
                    mode == 24 || mode == 23 ||
                    mode == 25 || mode == 26 ||
                    mode == 27);

            // In sticker and fun-face modes a tap on the highlighted item is not ignored, because
            // each tap there is meant to add again or reopen a category.
            final boolean isKeepClick = (mode == 40 ||
                    mode == 45);

            int mpx = AppUtil.dp2Px(10);
            // One LayoutParams object is shared by every item layout in the strip.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mw, mh);
            for (int i=0; i<effectItems.size(); i++) {
                final EffectItem efItem = effectItems.get(i);

                // 1. Create main layout of item
                final LinearLayout itemLayout = new LinearLayout(instance);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
                itemLayout.setGravity(Gravity.CENTER);
                itemLayout.setLayoutParams(lp);
                itemLayout.setPadding(mpx, 0, mpx, 0);
                itemLayout.setClickable(true);

                if (isToggle)
                    itemLayout.setBackgroundResource(com.facebook.R.id.scrollView);

                // 2. Create main view for item
                View.OnClickListener itemListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        showClickAds();
                        try {
                            if (!isToggle) {
                                // Example: A is highlighted and B is tapped; A's background is
                                // cleared, B is stored in the tag and highlighted, then applied.
                                // Tapping B again returns early in most modes. In sticker modes
                                // B's highlight and the tag are cleared, B is not re-highlighted
                                // because it was the active box, and applyItem still runs.
                                ViewGroup activeBox = (ViewGroup)itemsBox.getTag();
                                if (activeBox != null) {
                                    if (activeBox == itemLayout && !isKeepClick)
                                        return;
                                    activeBox.setBackgroundDrawable(null);
                                    itemsBox.setTag(null);
                                }

                                if (activeBox != itemLayout) {
                                    itemsBox.setTag(itemLayout);
                                    itemLayout.setBackgroundResource(R.drawable.icon_selected);
                                }
                            }
                            editorView.applyItem(efItem);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                itemLayout.setOnClickListener(itemListener);

                // The preselected item is highlighted and stored as the active box without calling
                // applyItem; the editor receives the selection through applyModeParam instead.
                if (selectedIndex == i) {
                    itemLayout.setBackgroundResource(R.drawable.icon_selected);
                    itemsBox.setTag(itemLayout);
                }

                // 3. Create image thumbnail view
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(mSize, mSize);
                ImageView imgv = new ImageView(instance);
                imgv.setLayoutParams(lp1);
                imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // In frame mode every item after the first gets a backing drawable behind its
                // thumbnail; all other thumbnails get 2 dp padding instead.
                if (i > 0 && mode == 42)
                    imgv.setBackgroundResource(R.drawable.decor_bg);
                else {
                    int px = AppUtil.dp2Px(2);
                    imgv.setPadding(px, px, px, px);
                }
                // A thumbnail that failed to decode leaves an empty image view, while the item
                // still responds to taps.
                if (efItem.thumbnail != null)
                    imgv.setImageBitmap(efItem.thumbnail);

                itemLayout.addView(imgv);

                // 4. Create name text view
                if (addText) {
                    LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(instance);
                    textView.setLayoutParams(lpt);
                    textView.setMaxLines(1);
                    textView.setTextColor(Color.rgb(72, 72, 72));
                    textView.setTextSize(11);
                    textView.setText(efItem.name);
                    itemLayout.addView(textView);
                }

                // 5. Add to parent
                itemsBox.addView(itemLayout);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initQuickGrid() {
        // Sets up the quick sticker grid: a tap adds the sticker at that position of stickerPaths
        // through editorView.applySticker.
        try {
            quickAdapter = new StickerAdapter(instance);

            quickTitle = (TextView)findViewById(R.id.tvQckTitle);

            quickGrid = (GridView)findViewById(R.id.vQckGrid);
            quickGrid.setAdapter(quickAdapter);
            quickGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showClickAds();
                    try {
                        String path = stickerPaths.get(position);
                        Log.d(TAG, "Item path: " + path);
                        editorView.applySticker(path);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            ViewGroup.LayoutParams lp = quickGrid.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height fits two and a half rows plus 20 dp, so a third row is partly visible.
            // Example: with 100 px items and 20 dp equal to 40 px, the grid is 250 + 40 = 290 px
            // tall.
            lp.height = (int)(2.5f * quickAdapter.getItemHeight() + AppUtil.dp2Px(20));
            quickGrid.setLayoutParams(lp);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showStickers(final int index) {
        // Index -1 toggles the sticker bar: it hides with a fly-out if visible, otherwise it flies
        // in, reusing whatever the grid last held.
        if (index == -1) {
            if (stickerBar.getVisibility() == View.VISIBLE) {
                stickerBar.setVisibility(View.GONE);
                AnimLib.flyOut(stickerBar, 500, AnimLib.Direction.BOTTOM);
            }
            else {
                stickerBar.setVisibility(View.VISIBLE);
                AnimLib.flyIn(stickerBar, 500, AnimLib.Direction.BOTTOM);
            }
            return;
        }
        // LOAD EACH CATEGORY`S ITEMS
        new AsyncTask() {
            // The title stays empty when currentMode and the index match no category, in which
            // case stickerPaths is also left empty.
            String title = "";

            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
            }

            protected Object doInBackground(Object[] params) {
                try {
                    stickerPaths.clear();

                    // The category folders depend on the open tool: mode 40 has three sticker
                    // categories and mode 45 has two face categories, picked by index.
                    if (currentMode == 40) {
                        if (index == 0) { // LOVELY STICKERS
                            title = "Lovely Stickers";
                            ResMgr.getFolderFiles("sticker_lovely", stickerPaths);
                        }
                        else if (index == 1) { // HAND STICKERS
                            title = "Hand Stickers";
                            ResMgr.getFolderFiles("sticker_hand", stickerPaths);
                        }
                        else if (index == 2) { // FUNNY STICKERS
                            title = "Funny Stickers";
                            ResMgr.getFolderFiles("sticker_funny", stickerPaths);
                        }
                    }
                    else if (currentMode == 45) {
                        if (index == 0) { // Face Fun
                            title = "Face Funny";
                            ResMgr.getFolderFiles("funface_animal", stickerPaths);
                        }
                        else if (index == 1) { // Face Masks
                            title = "Face Masks";
                            ResMgr.getFolderFiles("funface_mask", stickerPaths);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();
                // SHOW THE LOADED ITEMS
                quickAdapter.setData(stickerPaths, 4);
                stickerBar.setVisibility(View.VISIBLE);
                AnimLib.flyIn(stickerBar, 500, AnimLib.Direction.BOTTOM);
                quickTitle.setText(title);
            }
        }.execute();
    }

    /* =======================================================================
            PROCESSING EVENTS FUNCTION =====================================*/

    // ---- Save photo to file (format 1 = PNG, otherwise JPG)
    public boolean savePhoto(String outPath, int format) {
        // Renders the editor's layers into its bitmap, writes it as PNG when format is 1 or JPG
        // otherwise, then refills the bitmap from native slot 1 and clears the unsaved flag.
        // Returns false on any failure, including running out of memory.
        try {
            editorView.renderToBitmap();
            if (format == 1)
                BitmapHelper.saveBitmapPNG(editorView.photo, outPath);
            else
                BitmapHelper.saveBitmapJPG(editorView.photo, outPath);

            // After the file is written, the on-screen bitmap is refilled from native slot 1, the
            // same slot openEditor fills and the main compare button restores.
            nativeGetPhoto(editorView.photo, 1);

            hasUnsavedChanges = false;
            return true;
        }
        catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void scanMediaFile(final String filePath, final boolean needInsert) {
        // Runs on the UI thread: the file is passed to MediaScannerConnection so it becomes
        // visible in the device's media index, and it is also inserted into MediaStore only when
        // needInsert is true and BitmapHelper finds no content URI for it.
        instance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Scan the new file so it shows up in the MediaStore
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[] { filePath }, null, null);
                    // Optionally insert into MediaStore.Images.Media when not yet present
                    if (needInsert && !BitmapHelper.isExistContentUri(instance, new File(filePath))) {
                        MediaStore.Images.Media.insertImage(getContentResolver(), filePath, "", "");
                    }
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
        });
    }

    /* =======================================================================
            DIALOGS AND ANIMATION FUNCTIONS ================================*/

    public void showSaveChangeDialog() {
        // Asks whether to save before leaving. Touches outside the dialog don't dismiss it. Yes
        // saves and exits through saveOrSharePhoto(2); No releases the bitmaps and finishes
        // without saving; Close and Cancel only dismiss it.
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Save change?");
        ImageView ivIcon = (ImageView)dialog.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(R.drawable.btn_save);

        final TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(" Do you want to save the changes? ");

        Button btnClose = (Button)dialog.findViewById(R.id.btClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnOK = (Button)dialog.findViewById(R.id.btOK);
        btnOK.setText("Yes");
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                saveOrSharePhoto(2);
            }
        });

        Button btnNo = (Button)dialog.findViewById(R.id.btNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editorView.releaseBitmaps();
                dialog.dismiss();
                finish();
            }
        });

        Button btnCancel = (Button)dialog.findViewById(R.id.btCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void showTipsDialog(String title, int resId) {
        Log.d(TAG, "## showTipsDialog ... ");

        // Static, so it builds the dialog on the static instance; it shows a title and an image
        // resource with two buttons that both dismiss it.
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.editor_tips_dialog);

        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        ImageView ivTips = (ImageView)dialog.findViewById(R.id.ivTips);
        tvTitle.setText(title);
        ivTips.setImageResource(resId);

        Button btnTopX = (Button)dialog.findViewById(R.id.btTopX);
        btnTopX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnOK = (Button)dialog.findViewById(R.id.btClose);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    protected void showShareAppDialog() {
        Log.d(TAG, "## showShareAppDialog ... ");

        // Offers ways to unlock the locked features. The icon opens the store page; Rate needs a
        // connection, unlocks at once and opens the store; the Facebook button shares the app
        // link, signing in first if needed.
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.share_app_dialog);

        ImageView ivIcon = (ImageView)dialog.findViewById(R.id.ivIcon);
        ivIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String marketUrl = "market://details?id=com.rotating.onsiderate.Strive";
                SysHelper.openMarketStore(marketUrl);
            }
        });

        Button btnClose = (Button)dialog.findViewById(R.id.btClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnRate = (Button)dialog.findViewById(R.id.btRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AppUtil.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unlocking happens before the store opens, and it does not depend on what the
                // user does in the store.
                markFeatureUnlocked();
                String marketUrl = "market://details?id=com.rotating.onsiderate.Strive";
                SysHelper.openMarketStore(marketUrl);
                dialog.dismiss();
            }
        });

        // The rate button appears only when AppShare.isShow5Star allows it.
        if (AppShare.isShow5Star())
            btnRate.setVisibility(View.VISIBLE);
        else
            btnRate.setVisibility(View.GONE);

        Button btnFace = (Button)dialog.findViewById(R.id.btFacebook);
        btnFace.setVisibility(View.VISIBLE);
        btnFace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AppUtil.hasInternet()) {
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Signed in, the app link is shared right away; otherwise shareAppOnWall is set to
                // true so the sign-in callback in onResume shares the link. In both cases the
                // unlock comes from that callback's onResult.
                if (FbMgr.isSignedIn()) {
                    FbMgr.shareOnWall(AppUtil.getStringRS(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle),
                            "https://play.google.com/store/apps/details?id=com.rotating.onsiderate.Strive");
                }
                else {
                    shareAppOnWall = true;
                    FbMgr.signIn();
                }
                dialog.dismiss();
            }
        });

        Button btnGPlus = (Button)dialog.findViewById(R.id.btGPlus);
        btnGPlus.setVisibility(View.GONE);

        dialog.show();
    }

    public void showSavedDialog() {
        // Shows the save panel with the folder and file name just written, then a dialog with a
        // preview of the saved photo, a Done button and a native ad container filled through
        // AdsMgr.
        try {
            // show status
            TextView tvFolder = (TextView)findViewById(R.id.tvSvFolder);
            TextView tvFile = (TextView)findViewById(R.id.tvSvFile);
            tvFolder.setText("Saved in: " + AppMain.photoFolder);
            tvFile.setText("File: " + photoName);

            // show save layout
            saveLayout.setVisibility(View.VISIBLE);

            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.app_dialog_ads);

            ImageView ivLogo = (ImageView)dialog.findViewById(R.id.ivLogo);
            ivLogo.setVisibility(View.VISIBLE);
            // The preview uses the editor's bitmap itself, which savePhoto has just refilled from
            // native slot 1.
            ivLogo.setImageBitmap(editorView.photo);

            final TextView tvMsg = (TextView)dialog.findViewById(R.id.tvMessage);
            tvMsg.setText("Your photo was saved.");

            Button btnExit = (Button)dialog.findViewById(R.id.btAct1);
            btnExit.setText("Done");
            btnExit.setVisibility(View.VISIBLE);
            btnExit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            ViewGroup nativeAdsLayout = (ViewGroup)dialog.findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdMedia( instance, "ccaa-app-pub-0000000000000000/0000000000",
                    com.appsflyer.adx.R.string.s7, nativeAdsLayout);

            dialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showClickAds() {
        // Every button handler on this screen calls this before doing its own work.
        AdsMgr.showClickAdsInsters(instance);
    }

    /* ================================================================= */
    /* ================================================================= */
    /* EDITOR ACTIVITIES ============================================== */

    public void openEditor(final int mode, final int selMode) {
        // Enters a tool: stores the mode, swaps the main layout for the edit layout, hides the
        // extra buttons and sticker bar, copies the bitmap into native slot 1, starts the native
        // editor for the mode, then sets the title and loads its items. A mode with no case here
        // still switches layouts and starts the native editor, but gets no title change and no
        // items.
        try {
            this.currentMode = mode;

            mainLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(editLayout, 1200);

            extraButton.setVisibility(View.GONE);
            extraButton2.setVisibility(View.GONE);
            stickerBar.setVisibility(View.GONE);

            // INITIALIZE IMAGE FOR EDITING
            nativeSetPhoto(editorView.photo, 1);
            // The copy into slot 1 happens before onStartEditor, so exitEditor(false) can restore
            // the photo as it was when the tool opened. Example: opening Crop with openEditor(1,
            // 1) copies the photo, titles the screen "Image Crop" and loads the crop folder with
            // item 1 highlighted.
            NativeFunc.onStartEditor(mode);

            switch (mode) {
                case 1: {
                    etTitle.setText("Image Crop");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 2: {
                    etTitle.setText("Image Rotate/Flip");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 3: {
                    etTitle.setText("Image Adjust");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 4: {
                    etTitle.setText("Image Exposure");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 5: {
                    etTitle.setText("Image Focus");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 7: {
                    etTitle.setText("Image Splash");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 8: {
                    etTitle.setText("Image Whiten");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 9: {
                    etTitle.setText("Image Blurring");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 20: {
                    etTitle.setText("Auto Beauty Retouch");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 21: {
                    etTitle.setText("Beauty Smooth");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 22: {
                    etTitle.setText("Beauty Whitening");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 23: {
                    etTitle.setText("Face Reshape");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 24: {
                    etTitle.setText("Beauty Slimming");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 25: {
                    etTitle.setText("Blemish Removal");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 26: {
                    etTitle.setText("Healing Acne");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 27: {
                    etTitle.setText("Shape Leg - Taller");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 40: {
                    etTitle.setText("Sticker Decoration");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 42: {
                    etTitle.setText("Frame Decoration");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 43: {
                    etTitle.setText("Flare Decoration");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 45: {
                    etTitle.setText("Funny Face");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 50: {
                    etTitle.setText("Christmas Frame");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 60: {
                    etTitle.setText("Bestie Filters");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 61: {
                    etTitle.setText("Galaxy Filters");
                    loadEffectItems(mode, selMode);
                    break;
                }
                case 62: {
                    etTitle.setText("Fantasy Filters");
                    loadEffectItems(mode, selMode);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void exitEditor(boolean applied) {
        // Leaves a tool: swaps the layouts back, tells the editor view whether to keep its edit,
        // ends the native editor session for most modes, restores slot 1 on cancel, then clears
        // the item strip and recycles its thumbnails.
        try {
            inEditMode = false;
            editLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            AnimLib.fadeIn(mainLayout, 1200);

            // The editor view is told whether the edit is kept before the native session ends and
            // before a cancelled edit is restored from slot 1.
            editorView.confirmEdit(applied);

            // Taller, rotate and crop modes skip onEndEditor; currentMode has to be read here,
            // before it is reset to -1 below.
            boolean skipEndEditor = (currentMode == 27 ||
                                currentMode == 2 ||
                                currentMode == 1);

            // A kept edit passes 1 and a cancelled one 0.
            if (!skipEndEditor)
                NativeFunc.onEndEditor(applied ? 1 : 0);

            // SAVE DATA TO BITMAP
            if (!applied)
                nativeGetPhoto(editorView.photo, 1);

            // With currentMode at -1, showStickers matches no category until another tool opens.
            currentMode = -1;
            itemsBox.removeAllViews(); // REMOVE ALL CHILDREN VIEWS

            for (int i = 0; i < effectItems.size(); i++) {
                EffectItem efItem = effectItems.get(i);
                if (efItem.thumbnail != null) efItem.thumbnail.recycle();
                efItem.thumbnail = null;
            }

            effectItems.clear();

            editorView.invalidate();
            // Asks the runtime to collect the recycled thumbnails' objects right after they are
            // dropped.
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes out one level at a time: an open tool is cancelled, then the save panel is
        // closed, then the activity leaves through the same unsaved-changes check as the back
        // button. Returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (editLayout.getVisibility() == View.VISIBLE) {
                exitEditor( false);
            }
            else if (saveLayout.getVisibility() == View.VISIBLE) {
                saveLayout.setVisibility(View.GONE);
            }
            else {
                if (hasUnsavedChanges)
                    showSaveChangeDialog();
                else {
                    editorView.releaseBitmaps();
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---- Handle when user touches screen
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reach the editor view only while the save panel is hidden, so drawing and
        // gestures stop while it is shown.
        if (saveLayout.getVisibility() == View.GONE)
            editorView.handleTouch(event);

        return super.onTouchEvent(event);
    }

    // Détruit tous les ressources (bitmap, ...)

    public void releasePhoto() {
        // Removes the editor view from photoLayout and recycles its photo bitmap; onDestroy calls
        // it once the activity is finishing.
        try {
            photoLayout.removeAllViews();
            if (editorView.photo != null) {
                editorView.photo.recycle();
                editorView.photo = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////
    ///////////// CALLBACKS & EVENTS //////////////

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "### onStart().....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after the superclass teardown, so the photo bitmap is freed once the activity is
        // gone.
        releasePhoto();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "### onResume().....");

        // The Facebook context and auth listener are set again on each resume, so callbacks reach
        // this activity instead of one that came before. After sign-in, onUserName shares the app
        // link or posts the photo depending on shareAppOnWall.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onUserName(String userName) {
                Toast.makeText(instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();
                if (shareAppOnWall)
                    FbMgr.shareOnWall(AppUtil.getStringRS(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle),
                            "https://play.google.com/store/apps/details?id=com.rotating.onsiderate.Strive");
                else
                    FbMgr.postPhotoToWall(photoPath, photoComment);
            }

            @Override
            public void onError(String error) {
                // Error occurred
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(boolean success, String result) {
                // A failed result shows the returned message; a successful one also unlocks the
                // locked features.
                if (!success)
                    Toast.makeText(instance, result, Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(instance, result + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
                    markFeatureUnlocked();
                }
            }
        });

        // Show ads for fullscreen
        AdsMgr.showAdsInsters(instance);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "# onActivityResult");

        // Facebook results go to FbMgr; asset results add an image sticker from the returned path;
        // text results add a text sticker; an opened image is loaded as the new photo.
        switch (requestCode) {

            //-----------------------------------------------
            case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE: {
                // Facebook request
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
            }

            //-----------------------------------------------
            case requestAsset: {
                // The picked asset's "FilePath" extra is added as an image sticker; any failure,
                // including missing extras, ends in an error toast.
                if (resultCode == RESULT_OK) {
                    String assetType = null, assetPath = null;
                    try {
                        Bundle bundle = data.getExtras();
                        assetType = bundle.getString("AssetType");
                        assetPath = bundle.getString("FilePath");
                        addImageSticker(assetPath);
                    }
                    catch (Exception ex) {
                        Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            //-----------------------------------------------
            case requestText: {
                if (resultCode == RESULT_OK) {
                    String text = null, fontName = null, colorValue = null, shadow = null;
                    try {
                        Bundle bundle = data.getExtras();
                        text        = bundle.getString("Text");
                        fontName    = bundle.getString("Font");
                        colorValue  = bundle.getString("Color");
                        shadow      = bundle.getString("Shadow");

                        // Color comes back as a decimal string of the packed colour int and shadow
                        // as "1" when enabled; a non-numeric colour or missing extra lands in the
                        // catch and shows the error toast.
                        addTextSticker(text, "fonts/" + fontName, Integer.parseInt(colorValue), shadow.equals("1"));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            //-----------------------------------------------
            case requestOpenImage: {
                if (resultCode == RESULT_OK) {
                    // A cancelled picker finishes the activity, so the user is never left on the
                    // editor without a photo.
                    loadNewPhoto(null, data.getData());
                }
                else finish();
                break;
            }

            //-----------------------------------------------
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ========================================================================
        IMAGE PROCESSING ============================================ */

    // Initialize image to internal buffer

    public static void nativeInitPhoto(Bitmap bitmap) {
        // Sets up the native buffer for a new photo and fills native slot 0 with its pixels, one
        // row at a time. Rows go through a single width-sized array: for 1280x1600 that array is
        // 1280 ints, about 5 KB, instead of 2,048,000 ints, about 8 MB, for the whole image.
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // init has to run first with the photo's size, since setRowPixels and getRowPixels
            // here assume rows of exactly this width and this many rows.
            NativeFunc.init(width, height);
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(0, y, pixels);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Sets Java bitmap image to internal buffer

    public static void nativeSetPhoto(Bitmap bitmap, int slot) {
        // Copies the bitmap row by row into the given native slot; the bitmap must have the size
        // given to nativeInitPhoto, because each row goes through a width-sized array.
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(slot, y, pixels);
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    // Gets image from internal buffer change it to Java bitmap

    public static void nativeGetPhoto(Bitmap bitmap, int slot) {
        // The reverse of nativeSetPhoto: each row of the slot is read into a width-sized array and
        // written into the bitmap. The bitmap must be mutable and match the native size for
        // setPixels to succeed.
        try {
            // UPDATE THE ORIGINAL BITMAP ---------------------------------
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width];
            for (int y = 0; y < height; y++) {
                NativeFunc.getRowPixels(slot, y, pixels);
                bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* ========================================================================
         ALL OTHER FUNCTIONS PROCESSING ============================================ */

    // SAVE OR SHARE (param: 0 = Save, 1 = Share, 2 = Save & Exit)

    public void saveOrSharePhoto(final int action) {
        // Saves the photo as a PNG in the background, then on success clears the unsaved flag,
        // asks the media scanner to index the file and, by action, shows the saved panel (0),
        // opens the share chooser (1) or exits (2). Any failure shows one error toast.
        Log.d(TAG, "# procSaveSharePhoto... ");

        new AsyncTask() {
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
            }

            protected Object doInBackground(Object[] params) {
                try {
                    // A name is generated only when none exists, so saving again overwrites the
                    // same file until the save panel's new-photo button clears photoName.
                    if (photoName == null) {
                        // The pattern gives "Photo_" followed by two-digit year, month, day,
                        // 12-hour hour, minute and second, ending in ".png"; the quoted part is
                        // copied literally.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddhhmmss'.png'");
                        photoName = "Photo_" + formatter.format(new Date());
                    }
                    photoPath = AppMain.photoFolder + photoName;
                    // Format 1 makes savePhoto write PNG, matching the extension in the generated
                    // name.
                    return savePhoto(photoPath, 1);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();

                // The background step returns a Boolean on every path, so the cast holds.
                if ((Boolean)result) {
                    hasUnsavedChanges = false;
                    editorView.invalidate();
                    scanMediaFile(photoPath, false);

                    if (action == 0) {
                        showSavedDialog();
                    }
                    else if (action == 1) {
                        SysHelper.sharePhotoChooser(instance, photoPath);
                    }
                    else if (action == 2) {
                        Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
                        editorView.releaseBitmaps();
                        finish();
                    }
                }
                else {
                    Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    // PROCESSING ADDING TEXT STICKER

    public void addTextSticker(String text, String fontPath, int color, boolean shadow) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        try {
            // The font is loaded from the app assets at fontPath (onActivityResult prefixes
            // "fonts/"), the text is drawn into a bitmap, and a non-null result raises the unsaved
            // flag. A missing font or failed rendering ends in the error toast.
            Typeface typeface = Typeface.createFromAsset(instance.getAssets(), fontPath);
            Bitmap stickerBitmap = BitmapHelper.text2Bitmap(text, typeface, color, shadow);

            if (stickerBitmap != null) {
                hasUnsavedChanges = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
        }
    }

    // PROCESSING ADDING STICKER FROM ASSETS TO EDITOR VIEW

    public void addImageSticker(String imgPath) {
        try {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            Bitmap stickerBitmap;

            // Paths inside SysHelper.dataFolder are decoded from the file system; anything else is
            // read as an app asset. A decoded bitmap is added as an overlay item in the editor
            // view and raises the unsaved flag.
            if (imgPath.startsWith(SysHelper.dataFolder))
                stickerBitmap = BitmapHelper.decodeBitmapFromFile(imgPath, 1);
            else
                stickerBitmap = ResMgr.getBitmapPath(imgPath, 1);

            if (stickerBitmap != null) {
                editorView.overlayEditor.addItem(stickerBitmap, imgPath);
                hasUnsavedChanges = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
        }
    }

    // ----LOAD A NEW PHOTO AND INIT INTERNAL DATA

    public void loadNewPhoto(final String openMode, final Uri photoUri) {
        // Decodes the photo in the background, corrects its orientation, fills the native buffer,
        // then on the UI thread opens and highlights the beauty bar, hands the bitmap to the
        // editor view and starts the first-launch retouch or plain face detection.
        Log.d(TAG, "# doLoadNewPhoto  filePath = " + openMode);

        new AsyncTask() {
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(instance);
            }

            protected Object doInBackground(Object[] params) {
                Bitmap bitmap = null;
                try {
                    // With a URI the image is decoded from it; without one, openMode itself is
                    // decoded as a file path. Both calls pass 1280 and 1600 to the decoder.
                    if (photoUri != null)
                        bitmap = BitmapHelper.decodeBitmapFromURI(photoUri, 1280, 1600);
                    else
                        bitmap = BitmapHelper.decodeBitmapFromFile(openMode, 1280, 1600);

                    // SOMETIMES BITMAP HAS WRONG ORIENTATION, WE NEED TO FIX THIS

                    String filePath = openMode;
                    // Orientation correction needs a file path, so a URI is resolved through
                    // UriToUrl; when that gives null, the bitmap is used as decoded.
                    if (photoUri != null)
                        filePath = UriToUrl.get(instance, photoUri);

                    if (filePath != null) {
                        bitmap = BitmapHelper.modifyOrientation(bitmap, filePath);
                    }

                    // The native buffer is filled here, on the background thread, before the
                    // editor view receives the bitmap, so tools and compare can rely on slot 0.
                    if (bitmap != null) {
                        nativeInitPhoto(bitmap); // PRELOAD IMAGE INTO NATIVE BUFFER
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return bitmap;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                AppUtil.hideLoading();

                final Bitmap bitmap = (Bitmap)result;
                if (bitmap != null) {
                    // Unless AppMain.isGold reports true, the decoded width and height are shown
                    // as a message.
                    if (!AppMain.isGold())
                        Log.showMsg(String.format("Image W=%d, H=%d", bitmap.getWidth(), bitmap.getHeight()));

                    // AUTO SHOW NEW BEAUTY BAR AND HIGHLIGHT
                    ImageView imgBeauty = (ImageView)findViewById(R.id.ivMbBeauty);
                    TextView txtBeauty = (TextView)findViewById(R.id.tvMbBeauty);

                    // Opens the beauty bar the same way its tab would, storing it in mainBar's tag
                    // so the tab handlers can close it later.
                    beautyBar.setVisibility(View.VISIBLE);
                    imgBeauty.setColorFilter(new LightingColorFilter(colorActive, 1));
                    txtBeauty.setTextColor(colorActive);
                    mainBar.setTag(beautyBar);
                    AnimLib.flyIn(beautyBar, 500, AnimLib.Direction.BOTTOM);

                    // SET UP EDIT VIEW, BITMAP, THREAD SECTION
                    editorView.setBitmap(bitmap);

                    // The static flag is cleared after the first retouch, so every later photo in
                    // this process only gets face detection.
                    if (isFirstLaunch) {
                        runAutoRetouch(bitmap);
                        isFirstLaunch = false;
                    }
                    else {
                        detectFacesAsync(bitmap);
                    }
                }
                else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    public void detectFacesAsync(final Bitmap bitmap) {
        // Runs face detection on a plain background thread with no loading indicator and passes
        // the result straight to the editor view; unlike runAutoRetouch it changes no pixels and
        // starts no animation.
        Log.d(TAG, "# doThreadFaceDetection... ");
        // DETECT FACIAL POINTS IN A BACKGROUND THREAD
        Thread thread = new Thread() {
            public void run() {
                try {
                    // Detection writes into the shared faceRects and faceCount that applyResultTo
                    // later reads; a count of zero clears the editor's face points instead.
                    faceCount = NativeFunc.facialDetect(faceRects, 5);

                    if (faceCount > 0)
                        editorView.setFacePoints(faceCount, faceRects);
                    else
                        editorView.setFacePoints(0, null);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
