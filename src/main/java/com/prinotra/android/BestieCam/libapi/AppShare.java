package com.prinotra.android.BestieCam.libapi;

/**
 * Share-to-unlock state, kept in PrefSave. Each key counts the user's shares (or rate taps); a
 * feature is locked while its count is below the number of shares that ShareCfg asks for, which
 * is at least one.
 */
public class AppShare {

    public static final String counter = "Share_Counter";
    public static final String modeOne = "Share_Mode_One";
    public static final String modeTwo = "Share_Mode_Two";

    private static final String NEED_KEY = "Share_Need";
    private static final String STAR_KEY = "Share_Show_5Star";

    public static boolean isFeaLock(String key) {
        // need is read as at least 1, so a count of 0 is always locked. With need 2, counts 0 and
        // 1 are locked.
        return getShared(key) < Math.max(1, PrefSave.getInt(NEED_KEY, 1));
    }

    public static void setShared(String key) {
        // Each call adds one share to the count.
        PrefSave.setInt(key, getShared(key) + 1);
    }

    public static int getShared(String key) {
        return PrefSave.getInt(key, 0);
    }

    /**
     * ShareCfg is "need-star": the number of shares that unlock the features, and 1 to show the
     * rate button (0 hides it). A config that does not parse changes nothing.
     */
    public static void setShareConfig(String cfg) {
        try {
            // "3-1" means 3 shares unlock, and the rate button shows. Both parts parse before
            // anything is saved, so a bad or missing part stores neither.
            String[] data = cfg.split("-");
            int need = Integer.parseInt(data[0].trim());
            int star = Integer.parseInt(data[1].trim());
            PrefSave.setInt(NEED_KEY, Math.max(1, need));
            PrefSave.setInt(STAR_KEY, star);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isShow5Star() {
        // Before any config, the rate button shows.
        return PrefSave.getInt(STAR_KEY, 1) == 1;
    }

    public static void resetShared() {
        // Resets all three counts, which locks those features again.
        PrefSave.setInt(counter, 0);
        PrefSave.setInt(modeOne, 0);
        PrefSave.setInt(modeTwo, 0);
    }
}
