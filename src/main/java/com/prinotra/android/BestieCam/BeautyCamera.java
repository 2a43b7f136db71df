/*
 * Runs a selfie camera screen that shows a live OpenGL preview through a beauty filter, optionally
 * chained with a colour lookup filter, and saves filtered JPEG photos. onCreate restores saved
 * settings and builds the preview. initViews wires the buttons and bars, then a background task
 * loads the filter thumbnails and builds the filter cells. Every setting change goes through
 * updateIcons, which rebuilds the chain with createFilterChain and hands it to the renderer. A
 * shutter tap, a volume key or the end of the countdown calls takePhoto, whose JPEG callback hands
 * the data to a worker thread that re-renders the photo offscreen with a fresh chain and writes
 * the file. The camera is started in onResume and stopped in onPause.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.rotating.onsiderate.Strive.R;
import com.texelgl.BeautyFilter;
import com.texelgl.CameraHelper;
import com.texelgl.CameraRender;
import com.texelgl.GroupFilter;
import com.texelgl.LookupFilter;
import com.texelgl.PixelSurface;
import com.texelgl.TexelFilter;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// 新版美颜相机，基于OpenGL滤镜实现
public class BeautyCamera extends Activity 
{
	// 定义全局对象（App内部唯一）
	public static BeautyCamera instance = null;

	/**
	 * Owns the camera device: started and stopped with the activity lifecycle, asked to switch
	 * lenses, take pictures and restart the preview, and queried for rotation and mirroring when a
	 * photo is saved.
	 */
	private CameraHelper cameraHelper;  // OpenGL相机辅助类
	private CameraRender cameraRender;  // 渲染器（自定义）

	private GLSurfaceView glView;  // OpenGL相机视图类
	private ViewGroup cameraLayout;  // 相机界面布局
	
	/**
	 * Besides being the filter menu, its tag stores the currently highlighted filter cell, so a
	 * click can clear the old highlight and detect a repeat tap.
	 */
	private ViewGroup filterBar;
    private ViewGroup beautyBar;
    /**
     * Holds the single seek bar shared by the beauty bar (whiten amount) and the filter bar
     * (filter strength).
     */
    private ViewGroup rightBar;
    private ImageView beautyButton;
    private ImageView filterButton;
    private ImageView stickerButton;
    
    private ImageView beautySign;  // 美颜等级图标
    private SeekBar whitenBar;
    private ImageView whitenIcon;
    private ViewGroup stickerBar;
    private ImageButton cameraButton;
    
    /**
     * Beauty level 0 to 4, used both as the index of the level view and as the BeautyFilter
     * constructor argument; 0 means no beauty and greys out the beauty button.
     */
    private int beautyLevel = 0;
    /**
     * Index into filterNames and thumbnails; 0 is the first file in the folder and is treated as
     * "no filter", so no lookup filter or strength bar is used.
     */
    private int filterIndex = 0;
    /**
     * Seek bar value 0 to 100, divided by 100 before it reaches the lookup filter, so the default
     * 50 becomes 0.5; it is not persisted and goes back to 50 whenever another filter is chosen.
     */
    private int strengthValue = 50;  // 美颜滤镜强度
    private int whitenValue = 0;
    private int smoothValue = 0;
	
    private TextView messageText;
    
	private GridView gridView = null;
	private int gridIndex = 0;
	private List<Button> buttonList = new ArrayList<Button>();
	
	// 延时计时器类（实例）
	private TimerView timerView;
	/**
	 * Only 0, 3 or 6 are kept: onCreate forces any other stored value to 0, and the timer button
	 * cycles through exactly these three.
	 */
	private int timerSeconds = 0; // 0, 3, 6 seconds
	// 监听倒计时结束，进行拍照
	private final TimerView.TimerListener timerListener = new TimerView.TimerListener() {
		@Override
		public void onFinish() { takePhoto(); }
	    @Override
		public void onTick(int seconds) { }
	};

    private List<String> labelList = new ArrayList<String>();
    private StickerAdapter stickerAdapter = null;
    /**
     * Filled in step with filterNames by the background loader, so index i of each list describes
     * the same filter; releaseThumbnails clears both together to keep that pairing.
     */
    private List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    private List<String> filterNames = new ArrayList<String>();

    /**
     * Always the filters of the latest chain built by createFilterChain; the seek bar writes
     * whiten and strength changes straight into them so the live preview updates without a
     * rebuild.
     */
    private BeautyFilter beautyFilter = null;
    private LookupFilter lookupFilter = null;
    private ProgressDialog progressDialog = null;
    private Dialog helpDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		// 此处设置自定义视图
        setContentView(R.layout.beauty_camera);

        // Later code such as the filter cells and toasts uses this static reference as the
        // Context.
        instance = this;  // 全局保存当前对象
		
		AppUtil.changeAppBrightness(instance, 0.6f);
		
		try {
            // Defaults when nothing is saved: beauty level 2, no filter, whiten 10, timer off,
            // smooth 30.
            beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
            filterIndex = PrefSave.getInt("Camera_Beauty_Filter", 0);
            whitenValue = PrefSave.getInt("Camera_Whiten_Value", 10);
            timerSeconds = PrefSave.getInt("Camera_Timer_Value", 0);
            smoothValue = PrefSave.getInt("Camera_Smooth_Value", 30);
            // A stored timer value such as 5 is replaced by 0 and written back, so the timer
            // button state set up in initViews always matches one of its three tags.
            if (timerSeconds != 3 && timerSeconds != 6) {
                timerSeconds = 0;
                PrefSave.setInt("Camera_Timer_Value", timerSeconds);
            }

            // 创建渲染器
            cameraRender = new CameraRender();
            // Both renderer callbacks are left empty; capture is handled through the camera's own
            // picture callbacks in takePhoto.
            cameraRender.setRenderListener(new CameraRender.RenderListener() {
                @Override
                public void onCapture() {
                }
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                }
            });

            // 创建相机管理器
            cameraHelper = new CameraHelper(instance, cameraRender);

            // 创建显示组件
            glView = new GLSurfaceView(this);
            // Requests an OpenGL ES 2.0 context with 8-bit RGBA, a 16-bit depth buffer and no
            // stencil, matching the RGBA_8888 surface format set next.
            glView.setEGLContextClientVersion(2);
            glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glView.getHolder().setFormat(PixelFormat.RGBA_8888);
            glView.setRenderer(cameraRender);  // 设置渲染器
            // Continuous mode redraws on its own, so new camera frames appear without requesting
            // each render.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            glView.requestRender();

            // 设置显示组件的点击回调接口
            glView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                     // Pressing anywhere on the preview shows the unfiltered image for as long as
                     // the finger stays down; releasing or a cancelled gesture restores the
                     // filtered view.
                     switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:  // 按下
                            messageText.setText("Original");
                            AnimLib.fadeOut(messageText, 1000);
                            // 渲染器
                            cameraRender.setShowOriginal(true);
                            break;
                        case MotionEvent.ACTION_UP:    // 松开
                        case MotionEvent.ACTION_CANCEL:
                            cameraRender.setShowOriginal(false);
                            break;
                    }
                    // Consuming ACTION_DOWN is what makes Android deliver the matching UP or
                    // CANCEL, without which the original view would stay on.
                    return true;
                }
            });

            // 相机显示布局，默认全屏显示
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 将显示组件添加到布局中（一层）
            cameraLayout = (ViewGroup)findViewById(R.id.cameraLayout);
            cameraLayout.addView(glView, lp);  // 参数2为显示区域

        } catch (Exception e) {
            // A failure here is only logged and initViews still runs, so later handlers may meet a
            // null renderer or camera helper.
            e.printStackTrace();
        }

		initViews();
	}
	
	/**
	 * Looks up the views, installs all click and touch handlers, then sets up the level and seek
	 * bar controls and starts loading filters; it relies on onCreate having set timerSeconds,
	 * beautyLevel, filterIndex and whitenValue first.
	 */
	public void initViews()
	{
		// 美颜按钮、滤镜按钮、贴图按钮
        beautyBar = (ViewGroup)findViewById(R.id.vBeautyBar);
        beautyButton = (ImageView)findViewById(R.id.vBeauty);
        beautySign = (ImageView)findViewById(R.id.ivBeSign);
        filterBar = (ViewGroup)findViewById(R.id.vFilterBar);
        filterButton = (ImageView)findViewById(R.id.vFilter);
        stickerBar = (ViewGroup)findViewById(R.id.vStickerBar);
        stickerButton = (ImageView)findViewById(R.id.vSticker);
        rightBar = (ViewGroup)findViewById(R.id.vRightBar);
        
        messageText = (TextView)findViewById(R.id.tvMessage);
        timerView = (TimerView)findViewById(R.id.timerView);
        // Countdown completion is routed to takePhoto through the listener field defined above.
        timerView.setTimerListener(timerListener);

        // 切换相机，切换前置相机和后置相机
        ImageButton switchButton = (ImageButton)findViewById(R.id.btSwitch);
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换摄像头
                checkInstance();
                cameraHelper.switchCamera();
            }
        });
		
        // 返回主页，退出相机
        ImageButton homeButton = (ImageButton)findViewById(R.id.btHomepage);
        homeButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			exitCamera();
    		}
    	});

        // 定时拍摄按钮处理，它有三个状态
        final ImageButton timerButton = (ImageButton)findViewById(R.id.btTimer);
        // Each tap moves OFF to 3S to 6S and back to OFF, keeping the button tag, icon and
        // timerSeconds in step and saving the new value.
        timerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String tag = (String)timerButton.getTag();
                    if (tag.equals("OFF")) {
                        timerButton.setImageResource(R.drawable.ic_camtimer_3s);
                        timerButton.setTag("3S");
                        timerSeconds = 3;
                    } else if (tag.equals("3S")) {
                        timerButton.setImageResource(R.drawable.ic_camtimer_6s);
                        timerButton.setTag("6S");
                        timerSeconds = 6;
                    } else if (tag.equals("6S")) {
                        timerButton.setImageResource(R.drawable.ic_camtimer_off);
                        timerButton.setTag("OFF");
                        // Turning the timer off cancels any countdown that may be running, so a
                        // pending timed shot does not fire later.
                        if (timerSeconds > 0)
                            timerView.stop();
                        timerSeconds = 0;
                    }

                    PrefSave.setInt("Camera_Timer_Value", timerSeconds);

                    if (timerSeconds == 0)
                        messageText.setText("Timer: OFF");
                    else
                        messageText.setText("Timer: " + timerSeconds + "s");
                    AnimLib.fadeOut(messageText, 2000);

                } catch (Exception e) {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
		
        // setup timer icon here
        if (timerSeconds == 0) {
            timerButton.setImageResource(R.drawable.ic_camtimer_off);
            timerButton.setTag("OFF");
        } else if (timerSeconds == 3) {
            timerButton.setImageResource(R.drawable.ic_camtimer_3s);
            timerButton.setTag("3S");
        } else if (timerSeconds == 6) {
            timerButton.setImageResource(R.drawable.ic_camtimer_6s);
            timerButton.setTag("6S");
        }

        // 相机帮助信息（Help）
        ImageButton infoButton = (ImageButton)findViewById(R.id.btCamInfo);
    	infoButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			checkInstance();
    			showHelp();
    		}
    	});
		
    	// 按下对比图按钮，显示原图（不含滤镜效果）
		ImageButton compareButton = (ImageButton)findViewById(R.id.btCompare);
		// Behaves like the preview's own touch handler: the unfiltered image is shown only while
		// the button is held.
		compareButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:  // 按下
					messageText.setText("Original");
					AnimLib.fadeOut(messageText, 1000);
                    // 渲染器
                    cameraRender.setShowOriginal(true);
					break;
				case MotionEvent.ACTION_UP:    // 松开
				case MotionEvent.ACTION_CANCEL:
					cameraRender.setShowOriginal(false);
					break;
				}
				return true;
			}
		});
		
        // 选择贴图
		stickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the sticker button closes whichever one of the filter or beauty bars is
                // open, then toggles the sticker bar with a slide-in from the bottom.
                checkInstance();
                // 是否需要关闭美颜Bar？
                if (filterBar.getVisibility() == View.VISIBLE) {
                    filterBar.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(com.facebook.R.id.screen);
                } else if (beautyBar.getVisibility() == View.VISIBLE) {
                    beautyBar.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(com.facebook.R.id.screen);
                }

                if (stickerBar.getVisibility() == View.GONE) {
                    stickerBar.setVisibility(View.VISIBLE);  // selected
                    stickerButton.setBackgroundResource(R.drawable.icon_selected);

                    // 执行动画效果，设置延时
                    AnimLib.flyIn(stickerBar, 500, AnimLib.Direction.BOTTOM);
                } else {
                    stickerBar.setVisibility(View.GONE);
                    stickerButton.setBackgroundResource(com.facebook.R.id.screen);
                }
            }
        });

        // 使用美颜特效（自定义效果）
        beautyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInstance();
                // 是否需要关闭滤镜Bar？
                if (filterBar.getVisibility() == View.VISIBLE) {
                    filterBar.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(com.facebook.R.id.screen);
                } else if (stickerBar.getVisibility() == View.VISIBLE) {
                    stickerBar.setVisibility(View.GONE);
                    stickerButton.setBackgroundResource(com.facebook.R.id.screen);
                }

                // Opening the beauty bar also puts the shared seek bar into whiten mode;
                // setProgress here is not a user change, so the listener ignores it and no filter
                // is touched.
                if (beautyBar.getVisibility() == View.GONE) {
                    beautyBar.setVisibility(View.VISIBLE);  // selected
                    beautyButton.setBackgroundResource(R.drawable.icon_selected);

                    // 执行动画效果，设置延时
                    AnimLib.flyIn(beautyBar, 500, AnimLib.Direction.BOTTOM);
                    rightBar.setVisibility(View.VISIBLE);  // 显示美白SeekBar
                    whitenBar.setProgress(whitenValue);
                    whitenIcon.setImageResource(R.drawable.ic_cam_whiten);
                } else {
                    beautyBar.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(com.facebook.R.id.screen);
                    rightBar.setVisibility(View.GONE);
                }

            }
        });

        // 切换显示滤镜效果
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                checkInstance();
                // 是否需要关闭美颜Bar？
                if (beautyBar.getVisibility() == View.VISIBLE) {
                    beautyBar.setVisibility(View.GONE);
                    beautyButton.setBackgroundResource(com.facebook.R.id.screen);
                } else if (stickerBar.getVisibility() == View.VISIBLE) {
                    stickerBar.setVisibility(View.GONE);
                    stickerButton.setBackgroundResource(com.facebook.R.id.screen);
                }

                if (filterBar.getVisibility() == View.GONE) {
                    filterBar.setVisibility(View.VISIBLE);  // selected
                    filterButton.setBackgroundResource(R.drawable.icon_selected);

                    // 执行动画效果
                    AnimLib.flyIn(filterBar, 500, AnimLib.Direction.BOTTOM);

                    // The strength bar is only offered when a real filter is selected; index 0 has
                    // no lookup filter to adjust.
                    if (filterIndex > 0) {  // 第一个为无滤镜
                        rightBar.setVisibility(View.VISIBLE);
                        whitenBar.setProgress(strengthValue);
                        whitenIcon.setImageResource(R.drawable.ic_cam_strength);
                    } else {
                        rightBar.setVisibility(View.GONE);
                    }
                } else {
                    filterBar.setVisibility(View.GONE);
                    filterButton.setBackgroundResource(com.facebook.R.id.screen);
                    rightBar.setVisibility(View.GONE);
                }
            }
        });
        
     // 拍照按钮（快门）
     		ImageButton captureButton = (ImageButton)findViewById(R.id.btCapture);
     		// The shutter closes an open filter or beauty bar, then either starts the countdown or
     		// shoots at once; the sticker bar is left as it is.
     		captureButton.setOnClickListener(new OnClickListener() {
     			@Override
     			public void onClick(View v) {
                    // 是否需要关闭滤镜Bar？
                    if (filterBar.getVisibility() == View.VISIBLE) {
                        filterBar.setVisibility(View.GONE);
                        filterButton.setBackgroundResource(com.facebook.R.id.screen);
                    } else if (beautyBar.getVisibility() == View.VISIBLE) {
                        beautyBar.setVisibility(View.GONE);
                        beautyButton.setBackgroundResource(com.facebook.R.id.screen);
                    }

                    if (timerSeconds > 0)
                        timerView.start(timerSeconds);  // 开始定时拍摄
                    else
                        takePhoto();
     			}
     		});

        // 初始化美颜Bar，即将美颜等级（0-4级）等设置好
        initWhitenBar();
        
        // 读取滤镜缩略图（texfilter_beauty1_ics目录），创建滤镜Bar
        loadFilterThumbnails();
	}
	/**
	 * Builds a file name from the current time and asks the camera for a picture; only the JPEG
	 * callback is used, and it passes the bytes on for saving in the background.
	 */
	public void takePhoto()
	{
        // 生成文件名
        String timeStamp = new SimpleDateFormat("yyMMddHHmmss'.jpg'").format(new Date());
        final String photoPath = AppMain.photoFolder + "Photo_" + timeStamp;

        try {
            // The three arguments are the shutter, raw and JPEG callbacks, in that order; the
            // shutter and raw ones are intentionally empty.
            cameraHelper.getCamera().takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    // empty function
                }
            }, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // no need to save raw data
                }
            }, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, final Camera camera) {
                    savePhotoAsync(photoPath, data, camera);
                }
            });
        } catch (Exception e) {
            // Any exception, for example if the camera is not available at that moment, is only
            // logged and no photo is taken.
            e.printStackTrace();
        }

    }

    /**
     * Sets up the shared seek bar and the five beauty level views, marking the saved level as
     * selected without triggering its click handler.
     */
    public void initWhitenBar()
    {
        whitenIcon = (ImageView)findViewById(R.id.ivWhiten);
        whitenBar = (SeekBar)findViewById(R.id.sbWhiten);
        whitenBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            // 停止拖动，不用再显示数字
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Hiding the number and rebuilding the chain when the drag ends stores the final
                // value in freshly built filters.
                messageText.setVisibility(View.GONE);
                updateIcons();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            // 进度改变
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Programmatic setProgress calls, made when a bar opens or a filter is chosen, are
                // skipped so they neither save values nor touch the filters.
                if (!fromUser)
                    return;

                messageText.setText(""+value);
                messageText.setVisibility(View.VISIBLE);
                // 美白数值
                if (beautyBar.getVisibility() == View.VISIBLE) {
                    whitenValue = value;
                    PrefSave.setInt("Camera_Whiten_Value", whitenValue);
                    beautyFilter.setWhiten(whitenValue);
                } else {  // 滤镜强度
                    strengthValue = value;
                    // Only the live lookup filter is changed here; the strength is not saved to
                    // preferences, unlike the whiten value.
                    lookupFilter.setStrength(strengthValue);
                }
            }
        });

        whitenBar.setProgress(whitenValue);  // beautify strength
        // 设置美颜级别
        int[] ids = { R.id.ivBeLevel0, R.id.ivBeLevel1, R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4 };
        int[] imgIds = { R.drawable.ic_beauty_num0, R.drawable.ic_beauty_num1,
                R.drawable.ic_beauty_num2, R.drawable.ic_beauty_num3, R.drawable.ic_beauty_num4 };
        // The bar's tag remembers the selected level view; it is cleared before the loop so only
        // the view matching beautyLevel gets stored below.
        beautyBar.setTag(null);
        for (int i = 0; i < ids.length; i++) {
            final View levelView = findViewById(ids[i]);
            // Copying the loop counter into a final local gives each click handler its own level
            // number, 0 to 4.
            final int level = i;
            levelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkInstance();
                    View oldv = (View)beautyBar.getTag();
                    // Tapping the level that is already selected does nothing, which avoids
                    // rebuilding the same chain.
                    if (oldv == levelView)  // same selection
                        return;

                    if (oldv != null) {
                        oldv.setBackgroundDrawable(null);
                    }

                    beautyBar.setTag(levelView);  // store current
                    levelView.setBackgroundResource(R.drawable.ic_num_bg);

                    // 无美颜，空
                    if (level == 0) {
                        messageText.setText("None");
                        beautySign.setImageDrawable(null);
                        beautySign.setBackgroundDrawable(null);
                    }
                    else {
                        messageText.setText("Beauty " + level);
                        beautySign.setImageResource(imgIds[level]);
                        beautySign.setBackgroundResource(R.drawable.ic_num_bg);
                    }
                    AnimLib.fadeOut(messageText, 2000);

                    // 保存美颜级别（等级1-4,通过beautyFilter不同参数来控制）
                    beautyLevel = level;
                    PrefSave.setInt("Camera_Beauty_Level", beautyLevel);
                    // Rebuilds the filter chain so the new level takes effect in the preview
                    // immediately.
                    updateIcons();
                }
            });

            // Initial selection: for a saved level of 2, only the third view gets the highlight
            // and the sign shows the "2" image.
            if (beautyLevel == i) {
                beautyBar.setTag(levelView);
                levelView.setBackgroundResource(R.drawable.ic_num_bg);
                if (i == 0) {
                    beautySign.setImageDrawable(null);
                    beautySign.setBackgroundDrawable(null);
                } else {
                    beautySign.setImageResource(imgIds[i]);
                    beautySign.setBackgroundResource(R.drawable.ic_num_bg);
                }
            }
        }
    }

    /**
     * Reads every thumbnail in the asset folder on a background thread, then builds the filter
     * cells and applies the first filter chain on the UI thread.
     */
    public void loadFilterThumbnails()
    {
        // read thumbnails
        Log.d("BeautyCamera", "# doInitFilterBar... ");
        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // 先获取该目录下的文件信息
                    List<String> filePathList = new ArrayList<String>();
                    // The order of files returned here fixes each filter's index, so the first
                    // file becomes index 0, the "no filter" entry.
                    ResMgr.getFolderFiles("texfilter_beauty1_ics", filePathList);

                    for (int i = 0; i < filePathList.size(); i++) {
                        String assetPath = filePathList.get(i);
                        // 读取缩略图
                        Bitmap bmp = ResMgr.getBitmapPath(assetPath, 1);
                        thumbnails.add(bmp);

                        // 从assetPath中获取滤镜文件名，
                        String fname = assetPath.substring(assetPath.lastIndexOf('/') + 1);
                        int p = fname.lastIndexOf('.');
                        if (p > 0)
                            fname = fname.substring(0, p);
                        if (fname.charAt(2) == '-')
                            fname = fname.substring(3);
                        // display filter name
                        filterNames.add(fname);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // AsyncTask runs onPostExecute on the UI thread, so the view building below is
                // allowed here.
                super.onPostExecute(result);

                // 读取滤镜缩略图完成，更新到菜单界面中
                populateFilterList();

                // 已选择滤镜时显示其名称
                if (filterIndex > 0) {
                    messageText.setText(filterNames.get(filterIndex));
                    AnimLib.fadeOut(messageText, 2000);
                }

                // 更新图标（滤镜、美颜）
                updateIcons();
            }
        }.execute();
    }

    //-- 将滤镜缩略图填充入列表中
    public void populateFilterList()
    {
        // Cells are added to this container in index order, so a cell's position matches its
        // filterIndex.
        ViewGroup boxView = (ViewGroup)findViewById(R.id.vFilterBox);

        try {
            // Each cell is 65dp square with a 45dp icon above a one-line label, converted to
            // pixels for the current screen.
            int iconSize = AppUtil.dp2Px(45);
            int margin = AppUtil.dp2Px(2);
            int itemWidth = AppUtil.dp2Px(65);
            int itemHeight = AppUtil.dp2Px(65);

            // One layout-params object is shared by every cell, since all cells have the same
            // fixed size.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            for (int i = 0; i < filterNames.size(); i++) {
                final LinearLayout rowView = new LinearLayout(instance);
                rowView.setOrientation(LinearLayout.VERTICAL);
                rowView.setGravity(Gravity.CENTER);
                rowView.setLayoutParams(rowLp);
                rowView.setPadding(0, margin, 0, margin);
                rowView.setClickable(true);

                final int index = i;
                rowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkInstance();

                        try {
                            // 单击之后显示效果，并保存选择信息
                            ViewGroup oldv = (ViewGroup) filterBar.getTag();  // backup selection
                            if (oldv != null) {
                                if (oldv == rowView)  // same selection
                                    return;
                                oldv.setBackgroundDrawable(null);
                            }

                            filterBar.setTag(rowView);  // store current
                            rowView.setBackgroundResource(R.drawable.icon_selected);

                            messageText.setText(filterNames.get(index));
                            AnimLib.fadeOut(messageText, 2000);

                            filterIndex = index;
                            PrefSave.setInt("Camera_Beauty_Filter", filterIndex);
                            if (filterIndex > 0) {  // 第一个：无滤镜
                                rightBar.setVisibility(View.VISIBLE);   // 显示强度调节滚动条
                                // Choosing a different filter always starts it at strength 50,
                                // which the bar shows in strength mode with the matching icon.
                                strengthValue = 50;
                                whitenBar.setProgress(strengthValue);   // 设置默认滤镜强度
                                whitenIcon.setImageResource(R.drawable.ic_cam_strength);
                            } else {  // 无滤镜，隐藏调节滚动条
                                rightBar.setVisibility(View.GONE);
                            }

                            // 更新图标
                            updateIcons();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 设置默认选择效果
                if (filterIndex == i) {
                    filterBar.setTag(rowView);  // store current
                    rowView.setBackgroundResource(R.drawable.icon_selected);
                }

                // image icon
                LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(iconSize, iconSize);
                ImageView imgView = new ImageView(instance);
                imgView.setLayoutParams(itemLp);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int imgMargin = AppUtil.dp2Px(2);
                imgView.setPadding(imgMargin, imgMargin, imgMargin, imgMargin);
                // Relies on thumbnails and filterNames having the same length and order.
                imgView.setImageBitmap(thumbnails.get(i));  // 设置缩略图
                rowView.addView(imgView);

                // text view
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(instance);
                textView.setLayoutParams(textLp);
                textView.setMaxLines(1);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(11);
                textView.setText(filterNames.get(i));
                rowView.addView(textView);

                boxView.addView(rowView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 释放缩略图资源
    public void releaseThumbnails()
    {
        try {
            // release bitmap, once no filter cell shows it
            ((ViewGroup) findViewById(R.id.vFilterBox)).removeAllViews();
            for (int i = 0; i < thumbnails.size(); i++)
                thumbnails.get(i).recycle();

            // Both lists are cleared together so their indices stay paired.
            thumbnails.clear();
            filterNames.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void checkInstance()
    {
    	// 仅读取当前实例，不做其他处理
    	BeautyCamera current = instance;
    }
    
    /**
     * Frees the thumbnail bitmaps and then closes the activity; the back key also uses this when
     * no bar is open.
     */
    public void exitCamera()
    {
    	try {
    		// release thumbnails
    		releaseThumbnails();
    		finish();
    	}
    	catch (Exception e) { e.printStackTrace(); }
    }
    
    @Override // 拦截硬按键
    public boolean dispatchKeyEvent(KeyEvent event)
    {
		try {
	    	int action = event.getAction();
	    	// Either volume key acts as a shutter and always takes the picture at once, without
	    	// the self-timer.
	    	switch (event.getKeyCode()) {
	    	case KeyEvent.KEYCODE_VOLUME_UP:
	    		if (action == KeyEvent.ACTION_DOWN)
	    			takePhoto();
	    		// Both the down and up events are consumed, so the system volume does not change,
	    		// but only the down event takes a photo, giving one shot per press.
	    		return true;
	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    		if (action == KeyEvent.ACTION_DOWN)
	    			takePhoto();
	    		return true;
	    	}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
    	return super.dispatchKeyEvent(event); 
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and restarting in onResume releases the camera whenever the screen leaves
        // the foreground.
        cameraHelper.stopCamera();  // stop camera
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
        cameraHelper.startCamera();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
        // The renderer's resources are released before the camera is stopped, after the lifecycle
        // call to the superclass.
        cameraRender.release();
        cameraHelper.stopCamera();
	}
	
	@Override // 拦截back键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes one open bar per press, checking filter, then sticker, then beauty; the
		// camera exits only when none is open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (filterBar.getVisibility() == View.VISIBLE) {
				filterBar.setVisibility(View.GONE);
                filterButton.setBackgroundResource(com.facebook.R.id.screen);
                rightBar.setVisibility(View.GONE);
			} else if (stickerBar.getVisibility() == View.VISIBLE) {
				stickerBar.setVisibility(View.GONE);
                stickerButton.setBackgroundResource(com.facebook.R.id.screen);
			} else if (beautyBar.getVisibility() == View.VISIBLE) {
				beautyBar.setVisibility(View.GONE);
                beautyButton.setBackgroundResource(com.facebook.R.id.screen);
                rightBar.setVisibility(View.GONE);
			} else
				exitCamera();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    // 更新显示美颜、滤镜图标，更新渲染器
    private void updateIcons()
    {
        try {
            // The whole chain is rebuilt from the current fields on every change, which also
            // replaces the filter objects the seek bar writes to.
            TexelFilter filter = createFilterChain();  // 创建滤镜链（混合多个滤镜）
            cameraRender.setFilter(filter);  // 更新滤镜，在渲染中被应用

            // Grey icons mark beauty level 0 and the "no filter" entry.
            if (beautyLevel > 0)
                beautyButton.setImageResource(R.drawable.ic_cam_beauty);
            else
                beautyButton.setImageResource(R.drawable.ic_cam_beauty_gray);

            if (filterIndex > 0)
                filterButton.setImageResource(R.drawable.ic_cam_filter);
            else
                filterButton.setImageResource(R.drawable.ic_cam_filter_gray);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //-- 此为组合滤镜（美颜+滤镜）
    private TexelFilter createFilterChain()
    {
        // Builds either the beauty filter alone or a group of beauty followed by the selected
        // lookup filter; as a side effect it replaces the beautyFilter and lookupFilter fields.
        TexelFilter mixer = null;

        try {
            // 美颜
            beautyFilter = new BeautyFilter(beautyLevel);
            beautyFilter.setWhiten(whitenValue);

            // With filterIndex 0 there is no lookup step, and the beauty filter alone is returned.
            if (filterIndex > 0) {
                GroupFilter combo = new GroupFilter();
                mixer = combo;

                combo.addFilter(beautyFilter);  // 美颜滤镜

                // load lookup filter
                String name = String.format("%s/%s.png", "texfilter_beauty1", filterNames.get(filterIndex));
                lookupFilter = TexelHelper.getLookupFilter(name, strengthValue / 100.0f);
                combo.addFilter(lookupFilter);

            } else {
                mixer = beautyFilter;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets null: the preview renderer then receives null, and photo
            // saving renders without setFilter.
            mixer = null;
        }

        return mixer;
    }

    // 保存生成的照片文件（从相机中读到）
    public boolean saveProcessedPhoto(String photoPath, byte[] data, Camera camera)
    {
        try {
            // 读取位图信息，并缩放至指定分辨率（1600x1600以内）
            Bitmap sampleBitmap = BitmapHelper.decodeBitmapFromData(data, 1600, 1600);
            int rotateDegree = cameraHelper.getRotation();
            boolean mirror = cameraHelper.isMirror();
            int wd = 0;
            int hi = 0;

            // A quarter turn swaps the output size, so a 1600 by 1200 image with rotation 90
            // renders into a 1200 by 1600 surface.
            if (Math.abs(rotateDegree) == 90 || Math.abs(rotateDegree) == 270)
            {
                wd = sampleBitmap.getHeight();
                hi = sampleBitmap.getWidth();
            } else {
                wd = sampleBitmap.getWidth();
                hi = sampleBitmap.getHeight();
            }

            // 创建OpenGL像素视图，并用拍得的照片作为纹理渲染到该视图上
            PixelSurface glSurface = new PixelSurface();
            glSurface.setSize(wd, hi);

            glSurface.setImage(sampleBitmap, rotateDegree, mirror, false);
            // The decoded bitmap is recycled straight after being handed to the surface, and the
            // code after this does not use it again.
            sampleBitmap.recycle();

            // create a filter; the preview's own filters stay in the fields the seekbars change
            BeautyFilter previewBeauty = beautyFilter;
            LookupFilter previewLookup = lookupFilter;
            TexelFilter filter = createFilterChain();
            beautyFilter = previewBeauty;
            lookupFilter = previewLookup;
            if (null != filter) {
                // Only a group needs prepare before use; a bare beauty filter is set directly.
                if (filter instanceof GroupFilter)
                    ((GroupFilter)filter).prepare();
                glSurface.setFilter(filter);
            }

            glSurface.render();
            // After rendering, the filtered pixels are read back into a new bitmap, which is the
            // one saved.
            sampleBitmap = glSurface.getBitmap();

            // The offscreen surface is released before the file write, since the pixels are
            // already in the bitmap.
            glSurface.release();

            // save bitmap to jpg
            BitmapHelper.saveBitmapJPG(sampleBitmap, photoPath);  // 将位图保存为JPG文件
            sampleBitmap.recycle();

            // Makes the new file visible to gallery apps.
            AppUtil.refreshGallery(photoPath);  // 刷新媒体库
            System.gc();  // force GC

            // True only when every step from decoding to gallery refresh has run; any exception is
            // logged and gives false.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 异步线程中，执行保存照片
    public void savePhotoAsync(final String photoPath, final byte[] data, final Camera camera)
    {
        // 保存照片中...
        Toast.makeText(instance, "Saving...", Toast.LENGTH_SHORT).show();

        // 在线程中保存
        Thread saveThread = new Thread() {
            @Override
            public void run() {
                // Decoding, the offscreen GL render and the JPEG write run off the UI thread so
                // the screen stays responsive.
                saveProcessedPhoto(photoPath, data, camera);
            }
        };
        saveThread.start();

        // 重启预览
        // The preview restarts after 1000 ms while the save thread may still be working.
        cameraHelper.restartPreview(1000);
    }

    //-- 显示帮助信息
	public void showHelp()
	{
		// Shows the help layout in a styled dialog that closes when the user touches outside it.
		final Dialog dlg = new Dialog(this, R.style.dialog_style);
		dlg.setContentView(R.layout.camera_help_dialog);
		dlg.setCanceledOnTouchOutside(true);
		
		// set position
		WindowManager.LayoutParams winlp = dlg.getWindow().getAttributes();
		// Anchors the dialog to the top-right corner, inset 5dp from the right and 50dp from the
		// top.
		winlp.gravity = Gravity.RIGHT | Gravity.TOP;
		winlp.x = AppUtil.dp2Px(5);
		winlp.y = AppUtil.dp2Px(50);
		dlg.show();
	}

}
