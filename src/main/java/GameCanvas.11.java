import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private static final int[] paletteWater = new int[] {0x292929, 0x9c9c9c, 0x7b7b7b, 0xd6d6d6, 0x525252};
    private static final int[] paletteTerrain = new int[] {0x212143, 0x957ed8, 0x838cd0, 0xc7c7fa, 0x414ea7};
    private static final int[] paletteSky = new int[] {0x432921, 0xfab1a6, 0xe59e5e, 0xfdc3ac, 0xc03e3e};
    private static final int[] demonSourceColors = new int[] {0xf7b56b, 0x808080, 0xd6214a, 0xbd7b52, 0x52a5a5, 0x3163ad};
    private static final int[] PALETTE_COLORS = new int[] {0xf8e0f8, 0x684890, 0x992ee8, 0xb098c8, 0x90b143, 0x6a700a};
    private static final int[] demonStage4Colors = new int[] {0xb3e1f9, 0x808080, 0xd6214a, 0xbd7b52, 0xe27dfc, 0x8e0ca6};
    private static final int[] fireSourceColors = new int[] {0xdb0000, 0xff9200, 0xffdb00};
    private static final int[] fireStage1Colors = new int[] {0x9b9386, 0xd0c9bf, 0xffffff};
    private static final int[] fireStage2Colors = new int[] {0x028146, 0x3abce7, 0xb8fda8};
    private static final int[] fireStage5Colors = new int[] {0x0053ee, 0x1ad9fc, 0xfefefe};
    private Random random = new Random(System.currentTimeMillis());
    private Sound[] sounds = new Sound[5];
    private Image avatarImage = null;
    private Image titleImage = null;
    private Image[] bannerImages = new Image[2];
    private Image[] boss2Images = new Image[5];
    private Image[] arrowImages = new Image[2];
    private Image[] cursorImages = new Image[3];
    private Image[] miscImages = new Image[20];
    private Image[] characterImages = new Image[19];
    private Image[] demonImages = new Image[5];
    private Image[] frameImages = new Image[6];
    private int stage = 0;
    private int bonusScore = 0;
    private int loadProgress = 0;
    private int cooldown = 0;
    private int currentSoundIndex = -1;
    private int crcTableReady = 0;
    private int[] ballDirection = new int[2];
    private int[] bossStats = new int[10];
    private int[] slotValues = new int[10];
    private long[] crcTable = new long[256];
    private int selectedIndex = -1;
    protected static final int STATE_PLAY = 0x13;
    protected static String[] strings = new String[102];

    private void playSound(int sound) {
        // Sound plays only while ballDirection[1] is nonzero, and is muted while cooldown is
        // positive.
        if (ballDirection[1] == 0) return;
        if (sound < 0) return;
        if (cooldown > 0) return;
        if (sounds[sound] == null) return;
        if (0 != 0) return;
        // Only one sound plays at a time. The previous one is stopped before the new index is
        // recorded.
        stopSound();
        currentSoundIndex = sound;
        try {
            // Sound 4 is started with a loop count of 200, and every other sound plays once.
            if (sound == 4) sounds[sound].play(200);
            else sounds[sound].play(1);
        } catch (Exception e) {}
    }

    /**
     * Result lies in [min, max). max must be greater than min, since equal bounds divide by zero.
     */
    private int randomInRange(int min, int max) {
        int rand = Math.abs(random.nextInt());
        return rand % (max - min) + min;
    }

    /**
     * Returns roughly 100 * sin(deg), truncated toward zero. The table holds sin * 1000 for 0..90
     * degrees. For example, deg 30 gives 500 / 10 = 50, deg 150 folds to 30 and gives 50, and deg
     * 210 gives -50.
     */
    private int sinScaled(int deg) {
        int[] sincos = new int[] {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 
                                  174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 
                                  342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 
                                  500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 
                                  643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 
                                  766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 
                                  866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 
                                  940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 
                                  985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};
        int sign = 0;
        // Folds each quadrant onto 0..90. sign 0 and 1 give positive values, and 2 and 3 give
        // negative ones.
        if (deg < 91) sign = 0;
        else if (deg < 181) { sign = 1; deg = 180 - deg; } 
        else if (deg < 271) { sign = 2; deg -= 180; } 
        else { sign = 3; deg = 360 - deg; }
        // Angles below 0 or above 360 fold outside the table and return 0.
        if (!(deg >= 0 && deg <= 90)) return 0;
        int value = 0;
        if (sign < 2) value = sincos[deg] / 10;
        else value = -(sincos[deg] / 10);
        return value;
    }

    /**
     * Big-endian: byte 0 is the most significant. For example, bytes 00 00 01 02 give 258. The &
     * 0xff stops signed bytes from spreading ones into the higher bits.
     */
    private int readInt(int offset, byte[] data) {
        return ((data[0+offset] & 0xff) << 24) | ((data[1+offset] & 0xff) << 16) | 
               ((data[2+offset] & 0xff) << 8) | ((data[3+offset] & 0xff) << 0);
    }

    private void writeInt(int offset, byte[] data, int value) {
        data[0+offset] = (byte)((value >> 24) & 0xff);
        data[1+offset] = (byte)((value >> 16) & 0xff);
        data[2+offset] = (byte)((value >> 8) & 0xff);
        data[3+offset] = (byte)((value >> 0) & 0xff);
    }

    // Each entry in a resource pack is a 5-digit ASCII length followed by that many bytes.
    protected void loadSounds(String resourceName) {
        byte[] buffer = new byte[5];
        try {
            InputStream in = getClass().getResourceAsStream(resourceName);
            // Reads exactly five entries, one for each slot in sounds. A failure stops loading
            // silently and leaves the later slots null, which playSound skips.
            for (int i = 0; i < 5; i++) {
                in.read(buffer);
                // The length header is 5 ASCII decimal digits, so one entry can be at most 99999
                // bytes.
                int size = Integer.parseInt(new String(buffer));
                byte[] data = new byte[size];
                in.read(data);
                sounds[i] = new Sound(data, 1);
            }
            in.close();
        } catch (Exception e) {}
    }

    /**
     * Channel 0 is red, 1 is green and 2 is blue, and any other channel gives 0. The cast to byte
     * makes values above 127 negative, which matches how the signed PNG bytes are compared.
     */
    private byte colorComponent(int rgb, int channel) {
        switch (channel) {
            case 0: return (byte)((rgb & 0xff0000) >> 16);
            case 1: return (byte)((rgb & 0xff00) >> 8);
            case 2: return (byte)((rgb & 0xff) >> 0);
        }
        return 0;
    }

    // Swaps colours in the PNG's PLTE chunk and rewrites the chunk's CRC.
    private Image recolorImage(byte[] data, int len, int[] sourceColors, int[] targetColors) {
        int paletteOffset = 0;
        // Byte 25 is the colour-type field of the PNG IHDR chunk. Only type 3 (indexed colour) has
        // a PLTE palette to rewrite, so any other image returns null and its slot stays empty.
        if (data[25] != 3) return null;
        for (int i = 25; i < data.length; i++) {
            // Finds the first "PLTE" chunk type after the header. paletteOffset points at the type
            // field, and the 4-byte big-endian chunk length ends just before it.
            if (data[i] == 80 && data[i+1] == 76 && data[i+2] == 84 && data[i+3] == 69) {
                paletteOffset = i;
                break;
            }
        }
        byte[] buf = null;
        // The palette length fits in the length field's lowest byte. buf holds the type plus the
        // palette data, which is exactly what the PNG chunk CRC covers. For example, five colours
        // give a length of 15 and a size of 19.
        int size = 4 + data[paletteOffset-1];
        buf = new byte[size];
        for (int i = 0; i < buf.length; i++) buf[i] = data[paletteOffset+i];
        // Palette entries are 3-byte RGB triples that start right after the 4-byte type.
        for (int i = paletteOffset + 4; i < paletteOffset + size; i += 3) {
            // sourceColors[j] maps to targetColors[j], so targetColors must be at least as long as
            // sourceColors.
            for (int j = 0; j < sourceColors.length; j++) {
                if (data[i] != colorComponent(sourceColors[j], 0) || 
                    data[i+1] != colorComponent(sourceColors[j], 1) || 
                    data[i+2] != colorComponent(sourceColors[j], 2)) 
                    continue;
                int localOffset = i - paletteOffset;
                byte r = colorComponent(targetColors[j], 0);
                byte g = colorComponent(targetColors[j], 1);
                byte b = colorComponent(targetColors[j], 2);
                // Both copies are patched. buf feeds the CRC and data feeds the decoder, so they
                // must stay identical or the chunk CRC will not match.
                buf[localOffset+0] = r;
                data[paletteOffset+localOffset+0] = r;
                buf[localOffset+1] = g;
                data[paletteOffset+localOffset+1] = g;
                buf[localOffset+2] = b;
                data[paletteOffset+localOffset+2] = b;
                // Ends the search after the first match, so an entry is recoloured at most once
                // even if a target colour also appears later in sourceColors.
                j = sourceColors.length + 1;
            }
        }
        // The CRC sits directly after the chunk data and is written big-endian. data is changed in
        // place, so the caller's byte array no longer holds the original image.
        int pos = paletteOffset + size;
        long crc = crc32(buf, buf.length);
        data[pos+0] = (byte)((crc & 0xFF000000) >> 24);
        data[pos+1] = (byte)((crc & 0xFF0000) >> 16);
        data[pos+2] = (byte)((crc & 0xFF00) >> 8);
        data[pos+3] = (byte)((crc & 0xFF) >> 0);
        return Image.createImage(data, 0, len);
    }

    private long crc32(byte[] chunk, int size) {
        // Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) once, on first use.
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; i++) {
                long value = i;
                for (int j = 0; j < 8; j++) {
                    if (((int)value & 1) != 0) value = (value >> 1) ^ 0xEDB88320L;
                    else value = value >> 1;
                }
                crcTable[i] = value;
            }
            crcTableReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < size; i++) {
            // The chunk bytes are signed, but masking after the XOR keeps only the low 8 bits, so
            // the table index is always 0..255.
            crc = crcTable[((int)crc ^ chunk[i]) & 0xFF] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    private void loadImages(int group, int width) {
        // Frees the previous group's images before allocating new ones. The System.gc calls
        // between packs serve the same aim of keeping peak memory low.
        unloadImages();
        try {
            InputStream in = null;
            int size;
            byte[] buffer = new byte[5];
            switch (group) {
                case 0: {
                    if (stage < 3) in = getClass().getResourceAsStream("/Image_Stage1.dat");
                    else in = getClass().getResourceAsStream("/Image_Stage2.dat");
                    for (int i = 0; i < 3; i++) {
                        in.read(buffer);
                        size = Integer.parseInt(new String(buffer));
                        byte[] data = new byte[size];
                        in.read(data);
                        cursorImages[i] = Image.createImage(data, 0, size);
                    }
                    in.close();
                    System.gc();
                    in = getClass().getResourceAsStream("/Image_Title.dat");
                    in.read(buffer);
                    size = Integer.parseInt(new String(buffer));
                    byte[] data = new byte[size];
                    in.read(data);
                    titleImage = Image.createImage(data, 0, size);
                } break;
                
                case 1: {
                    in = getClass().getResourceAsStream("/Image_Demon.dat");
                    for (int i = 0; i < 5; i++) {
                        in.read(buffer);
                        size = Integer.parseInt(new String(buffer));
                        byte[] data = new byte[size];
                        in.read(data);
                        demonImages[i] = Image.createImage(data, 0, size);
                    }
                } break;
                
                case 2: {
                    if (stage < 3) {
                        in = getClass().getResourceAsStream("/Image_Stage1.dat");
                        for (int i = 0; i < 3; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            cursorImages[i] = Image.createImage(data, 0, size);
                        }
                        in.close();
                        System.gc();
                        in = getClass().getResourceAsStream("/Image_Skeleton.dat");
                        for (int i = 0; i < 6; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            if (stage == 0) {
                                frameImages[i] = Image.createImage(data, 0, size);
                            } else if (stage == 1) {
                                frameImages[i] = recolorImage(data, size, paletteWater, paletteTerrain);
                            } else if (stage == 2) {
                                frameImages[i] = recolorImage(data, size, paletteWater, paletteSky);
                            }
                        }
                    } else {
                        in = getClass().getResourceAsStream("/Image_Stage2.dat");
                        for (int i = 0; i < 3; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            cursorImages[i] = Image.createImage(data, 0, size);
                        }
                        in.close();
                        System.gc();
                        in = getClass().getResourceAsStream("/Image_Demon.dat");
                        for (int i = 0; i < 5; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            if (stage == 3) {
                                demonImages[i] = Image.createImage(data, 0, size);
                            } else if (stage == 4) {
                                demonImages[i] = recolorImage(data, size, demonSourceColors, demonStage4Colors);
                            } else if (stage == 5) {
                                demonImages[i] = recolorImage(data, size, demonSourceColors, PALETTE_COLORS);
                            }
                        }
                    }
                    // Stage 0 loads no arrow images. Stages 3 and 4 use the fire art unchanged,
                    // while 1, 2 and 5 recolour it.
                    if (stage > 0 && stage <= 5) {
                        in.close();
                        System.gc();
                        in = getClass().getResourceAsStream("/Image_Fire.dat");
                        for (int i = 0; i < 2; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            if (stage == 3 || stage == 4) {
                                arrowImages[i] = Image.createImage(data, 0, size);
                            } else if (stage == 1) {
                                arrowImages[i] = recolorImage(data, size, fireSourceColors, fireStage1Colors);
                            } else if (stage == 2) {
                                arrowImages[i] = recolorImage(data, size, fireSourceColors, fireStage2Colors);
                            } else if (stage == 5) {
                                arrowImages[i] = recolorImage(data, size, fireSourceColors, fireStage5Colors);
                            }
                        }
                    }
                    if (stage == 2) {
                        in.close();
                        System.gc();
                        in = getClass().getResourceAsStream("/Image_Boss1.dat");
                        for (int i = 0; i < 2; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            bannerImages[i] = Image.createImage(data, 0, size);
                        }
                    }
                    if (stage == 5) {
                        in.close();
                        System.gc();
                        in = getClass().getResourceAsStream("/Image_Boss2.dat");
                        for (int i = 0; i < 5; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            boss2Images[i] = Image.createImage(data, 0, size);
                        }
                    }
                    if (stage == 2 || stage == 5) {
                        in.close();
                        System.gc();
                        in = getClass().getResourceAsStream("/Image_Etc.dat");
                        // All 21 entries are read to move through the stream in order. Entries
                        // 0..16 are already loaded by loadCoreImages, so only entries 17..20 are
                        // kept, in miscImages[16..19].
                        for (int i = 0; i < 21; i++) {
                            in.read(buffer);
                            size = Integer.parseInt(new String(buffer));
                            byte[] data = new byte[size];
                            in.read(data);
                            if (i <= 16) continue;
                            miscImages[i-1] = Image.createImage(data, 0, size);
                        }
                    }
                } break;
            }
            // This closes whichever pack was opened last, because each branch closes the previous
            // stream before it opens another.
            in.close();
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Clears only the title and the stage-dependent arrays. Cursor, character, misc and avatar
     * images survive.
     */
    private void unloadImages() {
        titleImage = null;
        System.gc();
        for (int i = 0; i < 6; i++) {
            if (i < 2) {
                bannerImages[i] = null;
                System.gc();
            }
            if (i < 5) {
                boss2Images[i] = null;
                System.gc();
                demonImages[i] = null;
                System.gc();
            }
            frameImages[i] = null;
            System.gc();
            if (i < 2) {
                arrowImages[i] = null;
                System.gc();
            }
        }
    }

    private void loadCoreImages() {
        int size;
        byte[] buffer = new byte[5];
        loadSounds("compressedOTT.dat");
        try {
            InputStream in = getClass().getResourceAsStream("/Image_Hulk.dat");
            for (int i = 0; i < 19; i++) {
                in.read(buffer);
                size = Integer.parseInt(new String(buffer));
                byte[] data = new byte[size];
                in.read(data);
                characterImages[i] = Image.createImage(data, 0, size);
                // Advances the progress counter once per image, 36 in all, and repaints so the
                // loading screen updates.
                loadProgress++;
                repaint();
            }
            in.close();
            System.gc();
            in = getClass().getResourceAsStream("/Image_Etc.dat");
            // Entry 0 is the avatar, and entries 1..16 fill miscImages[0..15], which leaves slots
            // 16..19 for loadImages.
            for (int i = 0; i < 17; i++) {
                in.read(buffer);
                size = Integer.parseInt(new String(buffer));
                byte[] data = new byte[size];
                in.read(data);
                if (i == 0) avatarImage = Image.createImage(data, 0, size);
                else if (i < 17) miscImages[i-1] = Image.createImage(data, 0, size);
                loadProgress++;
                repaint();
            }
            in.close();
            System.gc();
        } catch (Exception e) {}
    }

    protected void loadStrings(String resourceName) {
        InputStream in = getClass().getResourceAsStream(resourceName);
        DataInputStream dis = new DataInputStream(in);
        try {
            // Expects exactly 102 readUTF entries, each with a 2-byte length prefix, to match the
            // size of strings.
            for (int i = 0; i < 102; i++) {
                strings[i] = dis.readUTF();
            }
            in.close();
            System.gc();
            System.gc();
        } catch (Exception e) {}
    }

    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {}
    }
}
