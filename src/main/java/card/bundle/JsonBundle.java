/*
 * Keeps a JSON object of string values that is exchanged as Base64-encoded JSON text. Ints are
 * stored as decimal strings and parsed back, and file contents are stored as Base64 strings:
 * loadFile writes them, while getBytes and saveToFile decode them. JSON and I/O errors are printed
 * and swallowed, so getters return null or 0 and setters leave the object unchanged. Create an
 * empty bundle with the no-argument constructor, or rebuild one from bytes produced by toBase64.
 */
package card.bundle;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBundle {
    private JSONObject json;

    /**
     * Input must be the output of toBase64: it is decoded with default Base64 flags and the result
     * is parsed as a JSON object.
     */
    public JsonBundle(byte[] base64) {
        try {
            this.json = new JSONObject(new String(Base64.decode(base64, 0)));
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    public byte[] toBase64() {
        // The default flags insert line breaks into the output, which the decoding constructor
        // accepts.
        return Base64.encode(this.json.toString().getBytes(), 0);
    }

    public void putString(String key, String value) {
        try {
            this.json.put(key, value);
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    public String getString(String key) {
        try {
            if (this.json.has(key)) {
                // Any stored value is returned through toString. A missing key gives null rather
                // than an exception.
                return this.json.get(key).toString();
            }
            return null;
        } catch (JSONException error) {
            error.printStackTrace();
            return null;
        }
    }

    public int getInt(String key) {
        try {
            // A missing key throws JSONException and yields 0. A value that is not a decimal
            // integer makes parseInt throw NumberFormatException, which is not caught here.
            return Integer.parseInt(this.json.getString(key));
        } catch (JSONException error) {
            error.printStackTrace();
            return 0;
        }
    }

    public void putInt(String key, int value) {
        try {
            // Stored as a decimal string, so 42 becomes "42". Both getString and getInt can read
            // it back.
            this.json.put(key, Integer.toString(value));
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    public byte[] getBytes(String key) {
        byte[] icon = null;
        try {
            // A missing key leaves icon null, and null is returned.
            icon = Base64.decode(this.json.getString(key), 0);
        } catch (JSONException error) {
            error.printStackTrace();
        }
        return icon;
    }

    public void saveToFile(String key, String filePath) {
        FileOutputStream out = null;
        // The key's value is decoded before the file is opened. If the file cannot be created,
        // nothing is written.
        byte[] icon = getBytes(key);
        File file = new File(filePath);
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException error) {
            error.printStackTrace();
        }
        if (out != null) {
            try {
                out.write(icon);
                out.flush();
                out.close();
            } catch (IOException error2) {
                error2.printStackTrace();
            }
        }
    }

    public JsonBundle() {
        this.json = new JSONObject();
    }

    public void loadFile(String key, File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException error) {
            error.printStackTrace();
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Reads the file in 1024-byte chunks until read returns -1.
        byte[] buffer = new byte[1024];
        try {
            // If the file could not be opened, in is null and the loop is skipped. The key is
            // still put, holding the encoding of zero bytes.
            while (in != null) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // a failed read keeps the bytes read so far
        } finally {
            try {
                outStream.close();
            } catch (IOException e2) {
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e3) {
                }
            }
        }
        byte[] data = outStream.toByteArray();
        try {
            // Encoded with default flags, which matches the decoding in getBytes.
            this.json.put(key, Base64.encodeToString(data, 0));
        } catch (JSONException error2) {
            error2.printStackTrace();
        }
    }
}
