package com.prinotra.android.BestieCam.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A news, feed or popup item: the id's prefix (NEWS, FEED, POPUP) routes it and rate is the
 * chance in percent that it is shown. write and read keep NewsMgr's cache.
 */
public class NewsItem extends AppInfo {

    public String id;
    public int rate;

    public void write(DataOutputStream dos) throws IOException {
        String[] fields = { id, name, category, desc, versionName, packageName, iconUrl, marketUrl };
        for (String s : fields)
            dos.writeUTF(s == null ? "" : s);
        dos.writeInt(rate);
    }

    public void read(DataInputStream dis) throws IOException {
        // Fields must be read in exactly the order write uses, with rate last. A changed order or
        // field list breaks existing caches.
        id = dis.readUTF();
        name = dis.readUTF();
        category = dis.readUTF();
        desc = dis.readUTF();
        versionName = dis.readUTF();
        packageName = dis.readUTF();
        iconUrl = dis.readUTF();
        marketUrl = dis.readUTF();
        rate = dis.readInt();
    }
}
