/*
 * Converts light scene data between a long form and a packed form. In the long form, each scene
 * carries a change time, a change mode and 16-bit H, S, V, L and T fields. The packed form has a
 * 2-byte header and then 4 bytes per scene. encodeScenes and decodeScenes go in opposite
 * directions, and encodeColorScene and decodeColorScene do the same for a single colour scene.
 * Each codec method catches any exception, prints it and returns an empty string.
 */
package com.tuya.smart.common;

import java.nio.ByteBuffer;

public class SceneDataCodec {
    public static String encodeScenes(String bases) {
        String rawData="";
        try {
            byte[] raw = HexCodec.hexToBytes(bases);
            // Records are 13 bytes long and follow one header byte; a trailing partial record is
            // dropped, e.g. 28 bytes give (28-1)/13 = 2 scenes and a 2+2*4 = 10-byte buffer.
            int sceneNum = (raw.length - 1) / 13;
            ByteBuffer bb=ByteBuffer.allocate(sceneNum*4+2);
            byte[][] data=new byte[sceneNum][];
            int changeTime = 0;
            int changeMode = 0;
            for (int i = 0; i < sceneNum; i++) {
                int offset = 13*i+1;
                // Change time and mode are read only from the first record and written once into
                // the shared header; the first byte of each record is never read.
                if (i == 0) {
                    changeTime = raw[offset+2-1]&0xff;
                    changeMode = raw[offset+3-1]&0xff;
                }
                int h = ByteArrayUtils.bytesToInt(new byte[]{raw[offset+4-1],raw[offset+5-1]});
                int s = ByteArrayUtils.bytesToInt(new byte[]{raw[offset+6-1],raw[offset+7-1]});
                int v = ByteArrayUtils.bytesToInt(new byte[]{raw[offset+8-1],raw[offset+9-1]});
                int l = ByteArrayUtils.bytesToInt(new byte[]{raw[offset+10-1],raw[offset+11-1]});
                int t = ByteArrayUtils.bytesToInt(new byte[]{raw[offset+12-1],raw[offset+13-1]});
                byte[] scene=new byte[4];
                // A scene with L and T both zero is packed as colour. Example: H=360, S=1000,
                // V=1000 gives 0x80|0x10|0x0c|0x03 = 0x9f, followed by 68 e8 e8.
                if (l == 0 && t == 0) {
                    /* colour scene: bit 7 set, high bits of H, S and V packed into the first byte,
                     * followed by the low 8 bits of H, S and V */
                    scene[0] = (byte) (((h&0x100)>>8)<<4 | 1<<7 |((s&0x300)>>8)<<2 |((v&0x300)>>8));
                    scene[1] = (byte)(h&0xFF);
                    scene[2] = (byte)(s&0xFF);
                    scene[3] = (byte)(v&0xFF);

                } else {
                    /* white scene: bit 7 clear, high bits of L and T packed into the first byte,
                     * followed by the low 8 bits of L and T */
                    scene[0] = (byte) (((l&0x300)>>8)<<2 |((t&0x300)>>8));
                    // scene[3] keeps its zero default here, so every scene still occupies 4 bytes.
                    scene[1] = (byte)(l&0xFF);
                    scene[2] = (byte)(t&0xFF);
                }
                data[i]=scene;

            }
            // Header byte 0 holds the low nibble of raw[0] in its top four bits and the mode in
            // bits 2-3; byte 1 keeps seven bits of the change time, so a time of 200 becomes 72.
            byte[] rs={(byte) (((raw[0]&0xf)<<4) | ((changeMode&3)<<2)), (byte) (changeTime&0x7f)};
             bb.put(rs);
            for(byte[] d:data){
                bb.put(d);
            }
            rawData = HexCodec.bytesToHex(bb.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawData;
    }

    public static String decodeScenes(String bases) {
        String rawData="";
        try {
            byte[] raw = HexCodec.hexToBytes(bases);
            String data="";
            // Output starts with the header nibble as two hex digits, then one group per scene:
            // change time twice, mode, H, S, V, L and T.
            data+=String.format("%02x", (raw[0]>>4)&0xf);
            int changeMode=(raw[0]>>2)&3;
            int changeTime=raw[1]&0x7f;
            // Scenes start at byte 2 and take 4 bytes each; if fewer than 4 bytes remain for the
            // last one, arraycopy throws and an empty string is returned.
            for(int i=0;i*4+2<raw.length;i++){
                byte[] scene=new byte[4];
                System.arraycopy(raw, i*4+2, scene, 0, 4);
                System.out.println(i+": "+HexCodec.bytesToHex(scene));
                int type=(scene[0]>>7)&0x1;/*0 = white scene, 1 = colour scene*/
                if(type==0){
                    int l=((scene[0]>>2)&0x3)<<8 | (scene[1]&0xff);
                    int t=((scene[0])&0x3)<<8 | (scene[2]&0xff);
                    data+=String.format("%02x%02x%02x%04x%04x%04x%04x%04x", changeTime, changeTime, changeMode, 0, 0, 0, l, t);
                }else{
                    // H keeps only one high bit (bit 4), so it ranges 0-511, while S and V keep
                    // two and range 0-1023; the sample scene 8f 00 e8 e8 gives H=0, S=V=0x3e8.
                    int h=((scene[0]>>4)&0x1)<<8 | (scene[1]&0xff);
                    int s=((scene[0]>>2)&0x3)<<8 | (scene[2]&0xff);
                    int v=((scene[0])&0x3)<<8 | (scene[3]&0xff);
                    data+=String.format("%02x%02x%02x%04x%04x%04x%04x%04x", changeTime, changeTime, changeMode, h, s, v, 0, 0);
                }
            }
            rawData = data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawData;
    }

    public static String encodeColorScene(String bases) {
        String rawData="";
        try {
            // Input is one decimal type digit followed by H, S and V as two bytes each; a
            // non-digit first character throws, and bytes after the sixth are ignored.
            int type = Integer.parseInt(bases.substring(0, 1));
            byte[] scene = HexCodec.hexToBytes(bases.substring(1));
            int h = ByteArrayUtils.bytesToInt(new byte[]{scene[0],scene[1]});
            int s = ByteArrayUtils.bytesToInt(new byte[]{scene[2],scene[3]});
            int v = ByteArrayUtils.bytesToInt(new byte[]{scene[4],scene[5]});
            scene=new byte[4];
            // Unlike encodeScenes, the high bit of H goes to bit 6 and the type's low bit to bit
            // 7; decodeColorScene reads the same positions.
            scene[0] =(byte)(((type&1)<<7) | (((h&0x100)>>8)<<6) | (((s&0x300)>>8)<<2) | ((v&0x300)>>8));
            scene[1] = (byte)(h&0xFF);
            scene[2] = (byte)(s&0xFF);
            scene[3] = (byte)(v&0xFF);
            rawData=HexCodec.bytesToHex(scene);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawData;
    }

    public static String decodeColorScene(String bases) {
        String rawData="";
        try {
            byte[] scene = HexCodec.hexToBytes(bases);
            String data="";
            /* type, h, s, v, then two zero fields */
            data+=String.format("%01x", (scene[0]>>7)&0x1);
            int h=((scene[0]>>6)&0x1)<<8 | (scene[1]&0xff);
            int s=((scene[0]>>2)&0x3)<<8 | (scene[2]&0xff);
            int v=((scene[0])&0x3)<<8 | (scene[3]&0xff);
            // The result is one type digit and five 4-digit fields, so encodeColorScene can read
            // it back, using only the first three.
            data+=String.format("%04x%04x%04x%04x%04x", h, s, v, 0, 0);
            rawData = data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawData;
    }

    public static void runSample(String... args) {
        // The header 00 64 gives nibble 00, mode 0 and time 0x64.
        String bases="00648f00e8e88ff8e8e8";
        String rawData = decodeScenes(bases);
        System.out.println("rawData:"+rawData);
    }
}
