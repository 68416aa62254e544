/*
 * Static helpers for big-endian int and byte conversion, mapping a type name to a number, and
 * building an MQTT TCP URL. getBrokerUrl calls readBrokerHost, which picks a default host and file
 * name from the stored watch type. If that file exists, readBrokerHost returns its contents.
 * Otherwise it calls writeBrokerFile to create the file with the default, so later calls read it
 * back.
 */
package com.welrerio.warecommgr.log;

import android.content.Context;
import android.os.Environment;

import com.welrerio.warecommgr.storage.CommPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class MqttBrokerConfig {

    /**
     * Writes n most significant byte first, so 0x01020304 gives {1, 2, 3, 4}; the & 0xff keeps the
     * low eight bits after each shift.
     */
    public static byte[] intToBytes(int n){
        byte b[] = new byte[4];
        b[3] = (byte) (n & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[0] = (byte) (n >> 24 & 0xff);
        return b;
    }

    /**
     * Inverse of intToBytes: it reads only b[0..3] and needs at least four bytes. The & 0xff stops
     * sign extension, and int wraparound restores negatives, so {ff, ff, ff, ff} sums to -1.
     */
    public static int bytesToInt(byte[] b){
        int value = 0;
        int size = 4;
        for(int i = 0; i < size; i++){
            int shift = (size -1 -i) * 8;
            value += (b[i] & 0x000000ff) << shift;
        }
        return value;
    }

    /**
     * Unknown or null names give -1, since equals on a string literal returns false for null.
     */
    public static int typeIdOf(String type){
        if("generic".equals(type)){
            return 1;
        } else if("kids".equals(type)){
            return 2;
        } else if("elder".equals(type)){
            return 3;
        } else {
            return -1;
        }
    }

    public static String getBrokerUrl(Context ctx){
        String host = readBrokerHost(ctx);
        String brokerUrl = "tcp://" + host + ":1883";
        return brokerUrl;
    }

    // The broker host can be overridden by a text file on external storage;
    // if the file is missing it is created with the default host.
    private static String readBrokerHost(Context ctx){
        File root = Environment.getExternalStorageDirectory();
        int watchType = CommPreferences.getWatchType(ctx);
        String defaultHost = "203.0.113.10";
        String filename = "generic_mqtturl.txt";
        // Only type 2 switches the host and file; every other stored value uses the generic pair.
        if(watchType == 2){
            defaultHost = "broker-kids.example";
            filename = "mqtt_kidsurl.txt";
        }
        File hostFile = new File(root, "Acme/"+filename);
        if(hostFile.exists()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(hostFile));
                String line;
                // Lines are joined with no separator, so a host split across lines is read as one
                // string.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                String content = text.toString();
                return content;
            } catch (IOException e) {
                e.printStackTrace();
                return defaultHost;
            }
        } else {
            writeBrokerFile(defaultHost, filename);
            return defaultHost;
        }
    }

    private static void writeBrokerFile(String host, String filename){
        File bdir = new File(Environment.getExternalStorageDirectory() + "/"+"Acme");
        if(!bdir.exists()) {
            bdir.mkdirs();
        }

        File file = new File(bdir, filename);
        try {
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(host);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
