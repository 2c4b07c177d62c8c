/*
 * Wraps one private SharedPreferences file with typed setters and getters, where each setter opens
 * an editor, puts one value and commits it at once. Arbitrary objects are stored by
 * Java-serializing them and saving the bytes as a Base64 string, and getObject reverses that path.
 */
package com.galnevia.sevencolor.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*
 * SharedPreferences 的存储
 */
public class SharePrefernces {
    /**
     * Handle opened once in the constructor and shared by every setter and getter.
     */
    private SharedPreferences sPrefer;

    /**
     * MODE_PRIVATE limits the file to this app; another instance given the same prefername reads
     * and writes the same data.
     */
    public SharePrefernces(Context context, String prefername) {
        sPrefer = context.getSharedPreferences(prefername, Context.MODE_PRIVATE);
    }

    public void setString(String name, String val) {
        SharedPreferences.Editor edit = sPrefer.edit();
        edit.putString(name, val);
        // commit writes synchronously on the calling thread and its boolean result is ignored; the
        // other setters follow the same pattern.
        edit.commit();
    }

    public String getString(String name, String defval) {
        return sPrefer.getString(name, defval);
    }

    public void setInt(String name, int val) {
        SharedPreferences.Editor edit = sPrefer.edit();
        edit.putInt(name, val);
        edit.commit();
    }

    public int getInt(String name, int defval) {
        return sPrefer.getInt(name, defval);
    }

    public void setFloat(String name, float val) {
        SharedPreferences.Editor edit = sPrefer.edit();
        edit.putFloat(name, val);
        edit.commit();
    }

    public float getFloat(String name, float defval) {
        return sPrefer.getFloat(name, defval);
    }

    /**
     * Boolean and Long parameters are unboxed when stored or used as defaults, so a null value or
     * default throws NullPointerException, here and in the Long and Boolean getters.
     */
    public void setBoolean(String name, Boolean val) {
        SharedPreferences.Editor edit = sPrefer.edit();
        edit.putBoolean(name, val);
        edit.commit();
    }

    public Boolean getBoolean(String name, Boolean defval) {
        return sPrefer.getBoolean(name, defval);
    }

    public void setLong(String name, Long val) {
        SharedPreferences.Editor edit = sPrefer.edit();
        edit.putLong(name, val);
        edit.commit();
    }

    public Long getLong(String name, Long defval) {
        return sPrefer.getLong(name, defval);
    }


    /**
     * The object graph must be Serializable; otherwise writeObject throws
     * NotSerializableException, an IOException that is only printed, so commit is never reached
     * and any earlier value under the key stays.
     */
    public void setObject(String key, Object object) {
        SharedPreferences.Editor editor = sPrefer.edit();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(object);
                String objectVal = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                editor.putString(key, objectVal);
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }

    }

    public Object getObject(String key) {
            // A missing key yields the empty default, which the length check turns into null; null
            // is also returned when reading the stream fails or the class cannot be found.
            String productBase64 = sPrefer.getString(key, "");
            if (productBase64.length() == 0) {
                return null;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(productBase64.getBytes(), Base64.DEFAULT));
            ObjectInputStream bis = null;
            try {
                bis = new ObjectInputStream(bais);
                return bis.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return null;
    }

    public void clearAll() {
        SharedPreferences.Editor editor = sPrefer.edit();
        editor.clear();
        editor.commit();
    }

}
