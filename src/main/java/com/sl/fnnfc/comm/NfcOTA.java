/*
 * Reads an Intel HEX firmware image, from a file path or an Android raw resource, and splits it
 * into ResponseBuilder blocks that Fm327Dep.sendBlock writes to a tag. Both constructors parse at
 * once, so getOTABlock returns the finished list right after construction. Each extended linear
 * address record starts a new block, and data records append their payload, as hex text, to the
 * current block. The end-of-file record adds the last block. A block's label ends up as eight hex
 * characters: the address high word followed by the low address of the block's first data record.
 */
package com.sl.fnnfc.comm;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NfcOTA {
    private File file = null;
    private List<ResponseBuilder> otaBlocks;
    private String sv = "";
    private String hv = "";

    private FileInputStream inputStream = null;
    private InputStreamReader reader = null;
    private BufferedReader bufferedReader = null;
    private ResponseBuilder currentBlock;

    /**
     * If the path does not exist, only an error is logged, otaBlocks is never created, and
     * getOTABlock returns null.
     */
    public NfcOTA(String filepath)
    {

        file = new File(filepath);
        if (file.exists()) {
            if(otaBlocks == null)
                otaBlocks = new ArrayList<ResponseBuilder>();
            else
                otaBlocks.clear();
            currentBlock = new ResponseBuilder();
            try {
                inputStream = new FileInputStream(file);
                reader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(reader);
                parseRecords();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            Log.e("NfcOTA", "file isn't exist");
    }

    /**
     * Walks each record by fixed character offsets: 1-3 is the byte count, 3-7 the address, 7-9
     * the record type, and data starts at 9. Other record types are ignored. The readers are
     * closed at the end, and the null checks matter because the raw-resource constructor never
     * sets inputStream.
     */
    private void parseRecords() throws IOException {
        if (bufferedReader != null) {
            int length;
            String line;
            boolean firstData = true;

            while (true) {
                line = bufferedReader.readLine();
                if (line == null)
                    break;

                length = parseHexByte(line.substring(1, 3));
                // The count is in bytes but the payload is hex text, so 0x10 bytes means 32
                // characters. The trailing checksum characters are left out of the substring.
                length = length * 2;

                switch (line.substring(7, 9)) {
                    case "04":
                        String label = line.substring(9, 13);
                        if(currentBlock.getLabel().isEmpty())
                        {
                            currentBlock.setLabel(label);
                        }
                        else
                        {
                            otaBlocks.add(currentBlock);
                            currentBlock = new ResponseBuilder();
                            currentBlock.setLabel(label);
                            // The code is the list size after the previous block is added, so the
                            // second block gets 1, the third 2, and so on.
                            currentBlock.setCode(otaBlocks.size());
                        }
                        // each extended address record starts a new data segment
                        firstData = true;
                        break;

                    case "00":
                        if(firstData)
                        {
                            firstData = false;
                            // Example: a 04 record carrying 0800, then a data record at address
                            // 0000, gives the label 08000000.
                            label = currentBlock.getLabel() + line.substring(3, 7);
                            currentBlock.setLabel(label);
                        }
                        currentBlock.appendContent(line.substring(9, 9 + length));
                        break;

                    case "01":
                        otaBlocks.add(currentBlock);
                        break;
                }
            }

            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public String getHV() {
        return hv;
    }

    public List<ResponseBuilder> getOTABlock() {
        return otaBlocks;
    }

    public String getSV() {
        return sv;
    }

    public NfcOTA(Context context, int ota)
    {
        if(otaBlocks == null)
            otaBlocks = new ArrayList<ResponseBuilder>();
        else
            otaBlocks.clear();
        currentBlock = new ResponseBuilder();
        reader = new InputStreamReader(context.getResources().openRawResource(ota));
        bufferedReader = new BufferedReader(reader);
        try {
            parseRecords();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte parseHexByte(String strhex)
    {
        // Combines two hex digits into one byte, e.g. "1A" gives 0x1A.
        String hexChars = strhex.toLowerCase(Locale.getDefault());
        return (byte)((byte)(Character.digit(hexChars.charAt(0),16) & 0xFF) << 4 |
                (byte)(Character.digit(hexChars.charAt(1),16) & 0xFF));
    }
}
