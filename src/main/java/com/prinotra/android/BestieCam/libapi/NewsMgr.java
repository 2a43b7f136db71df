/*
 * Keeps three rotating lists of promo items, split by id prefix, and hands them out one at a time,
 * each with its own chance of being shown. init sets the data folder, creates the lists and fills
 * them from the cache file that saveToFile writes. doGetNewsConfig later fetches a fresh list on a
 * worker thread, caches it to that file and passes it straight to loadNewsConfig. All state is
 * static and the lists stay null until init runs, so init must come before any other call. init,
 * loadNewsConfig and the getNext methods share one class lock, so a reload never interleaves with
 * a pick.
 */
package com.prinotra.android.BestieCam.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewsMgr {

    public static String TAG = "NewsMgr";
    /**
     * Written at the head of the cache file; loadFromFile reads it back without comparing it.
     */
    private static int version = 102;

    public static NewsMgr instance;
    public static NewsMgr getInstance() {
        if (instance == null)
            instance = new NewsMgr();
        return instance;
    }

    private static List<NewsItem> news;
    private static List<NewsItem> feeds;
    private static List<NewsItem> popups;
    private static int newsIndex;
    private static int feedIndex;
    private static int popupIndex;

    /**
     * Preference key holding the time in milliseconds of the last fetch that reported success.
     */
    private static String RELOAD_TIME_KEY = "Promo_ReloadTime";

    private static String dataDir = "";
    public static synchronized void init(String dataDir) {
        Log.d(TAG, "# NewsMgr::init ..." + dataDir);
        try {
            NewsMgr.dataDir = dataDir;

            news = new ArrayList<>();
            feeds = new ArrayList<>();
            popups = new ArrayList<>();
            loadNewsConfig(null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static synchronized void loadNewsConfig(List<NewsItem> srcList) {
        Log.d(TAG, "## loadNewsConfig... " + dataDir);
        try {
            news.clear();
            feeds.clear();
            popups.clear();
            // Setting each index to -1 makes the next pick start at element 0 of the new list.
            popupIndex = feedIndex = newsIndex = -1;

            // A null list means reload from the cache file; a missing file leaves all three lists
            // empty.
            if (srcList == null) {
                srcList = new ArrayList<>();
                loadFromFile("newspromo", srcList);
            }

            for (int i = 0; i < srcList.size(); i++) {
                NewsItem item = srcList.get(i);
                // Only the prefix is tested, in this order; an id with none of the three prefixes
                // is dropped.
                if (item.id.startsWith("NEWS")) {
                    news.add(item);
                }else if (item.id.startsWith("FEED")) {
                    feeds.add(item);
                }else if (item.id.startsWith("POPUP")) {
                    popups.add(item);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches on a background thread, at most once per refreshHours. The synchronized lock covers
     * starting the thread and, through loadNewsConfig, the list swap, but not the fetch.
     */
    public static synchronized void doGetNewsConfig(final int refreshHours) {
        Log.d(TAG, "## doGetNewsConfig... refreshHours = " + refreshHours);
        if (!AppUtil.hasInternet())
            return;

        new Thread() {
            @Override
            public void run() {
                // A missing key reads as 0, so the first run always fetches. Integer division
                // truncates: after 90 minutes deltaHours is 1, so with refreshHours 2 no fetch
                // happens until 120 minutes have passed, and refreshHours 0 fetches on every call.
                long reload_time = PrefSave.getLong(RELOAD_TIME_KEY, 0);
                long curTime = System.currentTimeMillis();
                long delta = curTime - reload_time;
                long deltaHours = delta / (1000 * 60 * 60);
                if (deltaHours >= refreshHours) {
                    ArrayList<NewsItem> srcList = new ArrayList<>();
                    if (LibNet.doGetNewsPromo(NewsMgr.dataDir, srcList) >= 0) {
                        // The time is stored only on success, so a failed fetch is tried again on
                        // the next call.
                        PrefSave.setLong(RELOAD_TIME_KEY, curTime);
                        saveToFile(srcList, "newspromo");
                        // Passing the fetched list skips the file read; loadNewsConfig takes the
                        // class lock itself.
                        loadNewsConfig(srcList);
                    }
                }
            }
        }.start();
    }

    public static synchronized NewsItem getNextNews() {
        if (news.size() <= 0) return null;

        // cnt keeps the previous index so that wrapping back onto it can be seen. With one item,
        // the first call moves -1 to 0 and may return it, and every later call moves 0 to 1, wraps
        // to 0, matches cnt and returns null. With three items the index cycles 0, 1, 2, 0.
        int cnt = newsIndex;
        newsIndex ++;
        if (newsIndex >= news.size())
            newsIndex = 0;

        if (newsIndex == cnt)
            return null;

        NewsItem item = news.get(newsIndex);
        // nextInt(100) gives 0 to 99 and the test is inclusive, so rate 30 returns the item 31
        // times in 100, rate 99 or more always does, and a negative rate never does. The index
        // moves on even when null is returned.
        int randomVal = new Random().nextInt(100);
        if (randomVal <= item.rate) {
            return item;
        }else{
            return null;
        }
    }

    public static synchronized NewsItem getNextFeeds() {
        if (feeds.size() <= 0) return null;

        int cnt = feedIndex;
        feedIndex ++;
        if (feedIndex >= feeds.size())
            feedIndex = 0;

        if (feedIndex == cnt)
            return null;

        NewsItem item = feeds.get(feedIndex);
        int randomVal = new Random().nextInt(100);
        if (randomVal <= item.rate) {
            return item;
        }else{
            return null;
        }
    }

    public static synchronized NewsItem getNextPopups(boolean force) {
        if (popups.size() <= 0) return null;

        int cnt = popupIndex;
        popupIndex ++;
        if (popupIndex >= popups.size())
            popupIndex = 0;

        if (popupIndex == cnt)
            return null;

        NewsItem item = popups.get(popupIndex);
        // force skips only the random draw; the single-item wrap rule above can still return null.
        if (force)
            return item;
        int randomVal = new Random().nextInt(100);
        if (randomVal <= item.rate) {
            return item;
        }else{
            return null;
        }
    }
    
    public static boolean saveToFile(List<NewsItem> news, String fileName) {
        Log.d(TAG, "## saveToFile...");
        try {
            // Writes the layout loadFromFile expects: an int version, an int count, then each item
            // through NewsItem.write, replacing any earlier file.
            String targetPath = dataDir + "/" + fileName;
            FileOutputStream ostream = new FileOutputStream(targetPath);
            DataOutputStream dos = new DataOutputStream(ostream);
            dos.writeInt(version);
            dos.writeInt(news.size());
            for (int i = 0; i < news.size(); i++) {
                NewsItem item = news.get(i);
                item.write(dos);
            }

            dos.flush();
            dos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    public static boolean loadFromFile(String fileName, List<NewsItem> news) {
        Log.d(TAG, "## loadFromFile...");
        try {
            String targetPath = dataDir + "/" + fileName;
            File file = new File(targetPath);
            // A missing file returns false without touching the list. An exception partway through
            // also returns false, but the items added before it stay in the list.
            if (!file.exists()) return false;
            FileInputStream istream = new FileInputStream(targetPath);
            DataInputStream dis = new DataInputStream(istream);
            // file version, not checked
            dis.readInt();
            int num = dis.readInt();
            for (int i = 0; i < num; i++) {
                NewsItem item = new NewsItem();
                item.read(dis);
                news.add(item);
            }
            dis.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
