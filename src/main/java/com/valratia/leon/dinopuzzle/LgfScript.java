/*
 * Runs a small bytecode program read from two raw resources: a data segment of 16-bit
 * little-endian constants and a code segment of four-word instructions. work steps through
 * instructions, drawing images onto an off-screen bitmap and doing arithmetic and jumps on data
 * slots, until an instruction yields for mouse input or saves. The non-constant data slots are
 * kept in SharedPreferences, so a later load resumes from syssegment_reload. loadFromFile must
 * succeed first. Before that, work returns false and getScreen and getDimension return null.
 */
package com.valratia.leon.dinopuzzle;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

public class LgfScript {
    private int datasegment_size;
    /**
     * Number of slots loaded from the data file. Slots at this index and above start at zero and
     * are the ones saved and restored.
     */
    private int datasegment_const;
    private int[] datasegment_data;
    private int codesegment_size;
    /**
     * One row per instruction, each holding four 16-bit words: the opcode word and three operands.
     */
    private int[][] codesegment_data;
    private Bitmap buffer;
    private Bitmap buffer2;
    private Canvas buffer_canvas;
    private Canvas buffer2_canvas;
    private int[][] font;
    private Random rand = new Random();
    private boolean ready = false;
    private int code_index;
    /**
     * Set whenever an instruction in the current work call drew into buffer, so the caller knows
     * the screen changed.
     */
    private boolean flag_newgrf;
    private MainActivity main;
    private SharedPreferences sPref;
    /**
     * Chooses the virtual resolution: 2 gives 1366x768, 1 gives 1024x768, and any other value
     * gives 640x480. Both buffer sizes and getDimension follow it.
     */
    private int syssegment_screen = 2;
    /**
     * Code index that execution jumps to after a save instruction and after saved data is
     * restored.
     */
    private int syssegment_reload = 15;
    private int version_for_save = 21;
    LruCache<Integer, Bitmap> mMemoryCache;

    public boolean getReady() {return ready;}
    public boolean getFlagNewgrf() {return flag_newgrf;}
    public Bitmap getScreen() {return ready ? buffer : null;}
    /**
     * Returns the same size used for the buffers in loadFromFile, or null before loading.
     */
    public Rect getDimension() {
        return ready ? (this.syssegment_screen == 2 ? new Rect(0, 0, 1366,768) :
                (syssegment_screen == 1 ? new Rect(0, 0, 1024,768) :new Rect(0, 0, 640,480)) ) : null;
    }

    /**
     * Runs instructions from code_index until one yields, and returns true at that point. The low
     * 4 bits of word 0 pick the instruction group and the low 8 bits pick the operation within it.
     * Bits 8-9, 10-11 and 12-13 give operand modes: 0 reads data[k], 1 uses k itself, and 2 reads
     * data[data[k]]. Any word that matches no branch leaves the switch, reaches the final break
     * and returns false without moving code_index, so the next call stops on the same word.
     */
    public boolean work(int mouse_x, int mouse_y, int mouse_button) {
        if (!ready) return false;
        int command;
        flag_newgrf = false;

        while (true) {
            command = codesegment_data[code_index][0] & 0x000f;
            switch (command) {
                case 0x0000:
                    // Only the exact word 0 ends a step: the slots are saved, and the next call
                    // starts at syssegment_reload.
                    if (codesegment_data[code_index][0] == 0x0000) {
                        saveData();
                        code_index = this.syssegment_reload;
                        return true;
                    }
                    break;
                case 0x0001:
                    if (codesegment_data[code_index][0] == 0x0001) {
                        // Mouse values go into the three slots named by the operands, masked to 16
                        // bits. code_index advances before returning, so the next call resumes
                        // after this instruction.
                        datasegment_data[codesegment_data[code_index][1]] = mouse_x & 0x0000ffff;
                        datasegment_data[codesegment_data[code_index][2]] = mouse_y & 0x0000ffff;
                        datasegment_data[codesegment_data[code_index][3]] = mouse_button & 0x0000ffff;
                        code_index++;
                        return true;
                    } else if (codesegment_data[code_index][0] == 0x0011) {
                        // Stores a random 16-bit value and continues without yielding.
                        datasegment_data[codesegment_data[code_index][1]] = (rand.nextInt()) & 0x0000ffff;
                        code_index++;
                        continue;
                    }
                    break;
                // Image numbers are always read from data slots and are passed to getBitmap, which
                // loads img_<n>.
                case 0x0002:
                    // Bits 8-9 give x (0 = data slot, 1 = immediate) and bits 10-11 give y.
                    if ((codesegment_data[code_index][0] & 0x00ff) == 0x0002) {
                        int x, y;
                        if ((codesegment_data[code_index][0] & 0x0300) == 0x0000) {
                            x = datasegment_data[codesegment_data[code_index][1]];
                        } else if ((codesegment_data[code_index][0] & 0x0300) == 0x0100) {
                            x = codesegment_data[code_index][1];
                        } else break;
                        if ((codesegment_data[code_index][0] & 0x0c00) == 0x0000) {
                            y = datasegment_data[codesegment_data[code_index][2]];
                        } else if ((codesegment_data[code_index][0] & 0x0c00) == 0x0400) {
                            y = codesegment_data[code_index][2];
                        } else break;
                        buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][3]]), x, y, null);
                        flag_newgrf = true;
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0012) {
                        buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][2]]),
                                new Rect(datasegment_data[codesegment_data[code_index][1] + 4], datasegment_data[codesegment_data[code_index][1] + 5],
                                        datasegment_data[codesegment_data[code_index][1] + 2] + datasegment_data[codesegment_data[code_index][1] + 4],
                                        datasegment_data[codesegment_data[code_index][1] + 3] + datasegment_data[codesegment_data[code_index][1] + 5]),
                                new Rect(datasegment_data[codesegment_data[code_index][1]], datasegment_data[codesegment_data[code_index][1] + 1],
                                        datasegment_data[codesegment_data[code_index][1] + 2] + datasegment_data[codesegment_data[code_index][1]],
                                        datasegment_data[codesegment_data[code_index][1] + 3] + datasegment_data[codesegment_data[code_index][1] + 1]), null);

                        flag_newgrf = true;
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0022) {
                        int row = datasegment_data[codesegment_data[code_index][1]+1];
                        for(int i=0; i<datasegment_data[codesegment_data[code_index][1]+3]; i++) {
                            int col = datasegment_data[codesegment_data[code_index][1]];
                            for(int j=0; j<datasegment_data[codesegment_data[code_index][1]+2]; j++) {
                                buffer_canvas.drawBitmap(getBitmap(datasegment_data[codesegment_data[code_index][2]]), col, row, null);
                                col += getBitmap(datasegment_data[codesegment_data[code_index][2]]).getWidth();
                            }
                            row += getBitmap(datasegment_data[codesegment_data[code_index][2]]).getHeight();
                        }
                        flag_newgrf = true;
                        code_index++;
                        continue;
                    }
                    break;
                case 0x0004:
                        // Operand 1 equal to 1 copies buffer into buffer2 without marking the
                        // screen changed. Any other value copies buffer2 back over buffer.
                        if (codesegment_data[code_index][0] == 0x0004) {
                            if (codesegment_data[code_index][1] == 1) {
                                buffer2_canvas.drawBitmap(buffer, 0, 0, null);
                            } else {
                                buffer_canvas.drawBitmap(buffer2, 0, 0, null);
                                flag_newgrf = true;
                            }
                            code_index++;
                            continue;
                        } else if (codesegment_data[code_index][0] == 0x0014) {
                            Paint p = new Paint();
                            p.setStyle(Paint.Style.FILL);
                            p.setColor(Color.argb(127, 0, 0, 0));
                            buffer_canvas.drawPaint(p);
                            flag_newgrf = true;
                            code_index++;
                            continue;
                        } else if (codesegment_data[code_index][0] == 0x0024) {
                            if (codesegment_data[code_index][1] == 1) {
                                buffer2_canvas.drawBitmap(buffer, new Rect(datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 5],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2] + 4],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 5]),
                                        new Rect(datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 1],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2]],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 1]), null);
                            } else {
                                buffer_canvas.drawBitmap(buffer2, new Rect(datasegment_data[codesegment_data[code_index][2] + 4], datasegment_data[codesegment_data[code_index][2] + 5],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2] + 4],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 5]),
                                        new Rect(datasegment_data[codesegment_data[code_index][2]], datasegment_data[codesegment_data[code_index][2] + 1],
                                                datasegment_data[codesegment_data[code_index][2] + 2] + datasegment_data[codesegment_data[code_index][2]],
                                                datasegment_data[codesegment_data[code_index][2] + 3] + datasegment_data[codesegment_data[code_index][2] + 1]), null);
                                flag_newgrf = true;
                            }
                            code_index++;
                            continue;
                        }
                        break;
                case 0x0005:
                    // These variables are declared here, but their scope covers the rest of the
                    // switch, so the jump group below reuses them.
                    int c1, c2;
                    int b1;
                    // The destination is either slot operand 1 (mode 0) or data[data[operand 1]]
                    // (mode 2). An immediate destination is rejected.
                    if ((codesegment_data[code_index][0] & 0x0300) == 0x0000) {
                        b1 = 0;
                    } else if ((codesegment_data[code_index][0] & 0x0300) == 0x0200) {
                        b1 = 2;
                    } else break;
                    if ((codesegment_data[code_index][0] & 0x0c00) == 0x0000) {
                        c1 = datasegment_data[codesegment_data[code_index][2]];
                    } else if ((codesegment_data[code_index][0] & 0x0c00) == 0x0400) {
                        c1 = codesegment_data[code_index][2];
                    } else if ((codesegment_data[code_index][0] & 0x0c00) == 0x0800) {
                        c1 = datasegment_data[datasegment_data[codesegment_data[code_index][2]]];
                    } else break;
                    // Operand 3 takes the same three modes as operand 2.
                    if ((codesegment_data[code_index][0] & 0x3000) == 0x0000) {
                        c2 = datasegment_data[codesegment_data[code_index][3]];
                    } else if ((codesegment_data[code_index][0] & 0x3000) == 0x1000) {
                        c2 = codesegment_data[code_index][3];
                    } else if ((codesegment_data[code_index][0] & 0x3000) == 0x2000) {
                        c2 = datasegment_data[datasegment_data[codesegment_data[code_index][3]]];
                    } else break;
                    // Results are masked to 16 bits. For example, 3 - 5 gives -2, which is stored
                    // as 65534. Later comparisons then see it as a large positive number.
                    if ((codesegment_data[code_index][0] & 0x00ff) == 0x0005) {
                        if (b1 == 0) {
                            datasegment_data[codesegment_data[code_index][1]] = (c1 + c2) & 0x0000ffff;
                        } else {
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (c1 + c2) & 0x0000ffff;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0015) {
                        if (b1 == 0) {
                            datasegment_data[codesegment_data[code_index][1]] = (c1 - c2) & 0x0000ffff;
                        } else {
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (c1 - c2) & 0x0000ffff;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0025) {
                        if (b1 == 0) {
                            datasegment_data[codesegment_data[code_index][1]] = (c1 * c2) & 0x0000ffff;
                        } else {
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (c1 * c2) & 0x0000ffff;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0035) {
                        if (b1 == 0) {
                            datasegment_data[codesegment_data[code_index][1]] = (c1 / c2) & 0x0000ffff;
                        } else {
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (c1 / c2) & 0x0000ffff;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0045) {
                        if (b1 == 0) {
                            datasegment_data[codesegment_data[code_index][1]] = (c1 & c2) & 0x0000ffff;
                        } else {
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (c1 & c2) & 0x0000ffff;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0055) {
                        if (b1 == 0) {
                            datasegment_data[codesegment_data[code_index][1]] = (c1 | c2) & 0x0000ffff;
                        } else {
                            datasegment_data[datasegment_data[codesegment_data[code_index][1]]] = (c1 | c2) & 0x0000ffff;
                        }
                        code_index++;
                        continue;
                    }
                    break;
                case 0x0006:
                    // Conditional jumps compare c1 and c2 as plain ints. The target in operand 3
                    // is used directly when bits 12-13 are 0x1000, or read from that data slot
                    // when they are 0.
                    if ((codesegment_data[code_index][0] & 0x0300) == 0x0000) {
                        c1 = datasegment_data[codesegment_data[code_index][1]];
                    } else if ((codesegment_data[code_index][0] & 0x0300) == 0x0100) {
                        c1 = codesegment_data[code_index][1];
                    } else if ((codesegment_data[code_index][0] & 0x0300) == 0x0200) {
                        c1 = datasegment_data[datasegment_data[codesegment_data[code_index][1]]];
                    } else break;
                    if ((codesegment_data[code_index][0] & 0x0c00) == 0x0000) {
                        c2 = datasegment_data[codesegment_data[code_index][2]];
                    } else if ((codesegment_data[code_index][0] & 0x0c00) == 0x0400) {
                        c2 = codesegment_data[code_index][2];
                    } else if ((codesegment_data[code_index][0] & 0x0c00) == 0x0800) {
                        c2 = datasegment_data[datasegment_data[codesegment_data[code_index][2]]];
                    } else break;
                    if ((codesegment_data[code_index][0] & 0x3000) == 0x0000) {
                        b1 = 0;
                    } else if ((codesegment_data[code_index][0] & 0x3000) == 0x1000) {
                        b1 = 1;
                    } else break;
                    // Variants: 0x06 jumps when equal, 0x16 when different, 0x26 when greater, and
                    // 0x36 when greater or equal. Otherwise execution moves to the next
                    // instruction.
                    if ((codesegment_data[code_index][0] & 0x00ff) == 0x0006) {
                        if (c1 == c2) {
                            if (b1 == 1) code_index = codesegment_data[code_index][3];
                            else code_index = datasegment_data[codesegment_data[code_index][3]];
                            continue;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0016) {
                        if (c1 != c2) {
                            if (b1 == 1) code_index = codesegment_data[code_index][3];
                            else code_index = datasegment_data[codesegment_data[code_index][3]];
                            continue;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0026) {
                        if (c1 > c2) {
                            if (b1 == 1) code_index = codesegment_data[code_index][3];
                            else code_index = datasegment_data[codesegment_data[code_index][3]];
                            continue;
                        }
                        code_index++;
                        continue;
                    } else if ((codesegment_data[code_index][0] & 0x00ff) == 0x0036) {
                        if (c1 >= c2) {
                            if (b1 == 1) code_index = codesegment_data[code_index][3];
                            else code_index = datasegment_data[codesegment_data[code_index][3]];
                            continue;
                        }
                        code_index++;
                        continue;
                    }
                    break;
                case 0x0008:
                    // Only the exact word 0x0008 is accepted. It moves on to the next instruction
                    // without yielding.
                    if (codesegment_data[code_index][0] == 0x0008) {
                        c1 = codesegment_data[code_index][1];
                        code_index++;
                        continue;
                    }
                    break;
            }

            // Reached only by the break statements inside the switch, that is, by an unmatched
            // instruction.
            break;
        }
        return false;
    }

    /**
     * Returns false if already loaded or if either resource cannot be read. main and sPref are
     * stored even in those cases.
     */
    public boolean loadFromFile(MainActivity main, SharedPreferences sPref) throws UnsupportedEncodingException {
        this.sPref = sPref;

        byte[] file_bytes;
        this.main = main;
        if (this.ready) return false;

        try {
            InputStream inputStream = this.main.getResources().openRawResource(R.raw.data);

            file_bytes = this.main.convertStreamToByteArray(inputStream);
            inputStream.close();
        } catch (IOException e) {
            return false;
        }

        // Data file layout: bytes 0-1 hold the slot count and bytes 2-3 hold the constant count,
        // both little-endian. These are followed by the constants, two bytes each. For example,
        // bytes 0x10 0x00 give 16.
        datasegment_size = (file_bytes[0] & 0xff) | ((file_bytes[1] & 0xff) << 8);
        datasegment_const = (file_bytes[2] & 0xff) | ((file_bytes[3] & 0xff) << 8);
        datasegment_data = new int[datasegment_size];
        int q = 4;
        for (int i = 0; i < datasegment_const; i++) {
            datasegment_data[i] = (file_bytes[q] & 0xff) | ((file_bytes[q + 1] & 0xff) << 8);
            q += 2;
        }

        try {
            InputStream inputStream = this.main.getResources().openRawResource(R.raw.code);
            file_bytes = this.main.convertStreamToByteArray(inputStream);
            inputStream.close();
        } catch (IOException e) {
            return false;
        }
        // Code file layout: a two-byte instruction count, then 8 bytes per instruction, read as
        // four little-endian words.
        q = 2;
        codesegment_size = (file_bytes[0] & 0xff) | ((file_bytes[1] & 0xff) << 8);
        codesegment_data = new int[codesegment_size][4];

        for (int i = 0; i < codesegment_size; i++) {
            codesegment_data[i][0] = (file_bytes[q] & 0xff) | ((file_bytes[q + 1] & 0xff) << 8);
            codesegment_data[i][1] = (file_bytes[q + 2] & 0xff) | ((file_bytes[q + 3] & 0xff) << 8);
            codesegment_data[i][2] = (file_bytes[q + 4] & 0xff) | ((file_bytes[q + 5] & 0xff) << 8);
            codesegment_data[i][3] = (file_bytes[q + 6] & 0xff) | ((file_bytes[q + 7] & 0xff) << 8);
            q += 8;
        }

        if (this.syssegment_screen == 2) {
            this.buffer = Bitmap.createBitmap(1366, 768, Bitmap.Config.ARGB_8888);
            this.buffer2 = Bitmap.createBitmap(1366, 768, Bitmap.Config.ARGB_8888);
        } else if (this.syssegment_screen == 1) {
            this.buffer = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
            this.buffer2 = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        } else {
            this.buffer = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            this.buffer2 = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        }
        // The same density as inDensity in getBitmap, so drawing images onto the buffers is not
        // density-scaled.
        this.buffer.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        this.buffer2.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        this.buffer_canvas = new Canvas(this.buffer);
        this.buffer2_canvas = new Canvas(this.buffer2);

        // Cache limit is half of the heap still available: the maximum heap minus the memory
        // currently in use. sizeOf counts bytes, so this limit is in bytes.
        final int cacheSize = (int) ((Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) * 0.5);
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        code_index = 0;

        // loadData may replace the start index of 0 with syssegment_reload when a save exists.
        if(this.version_for_save != 0) {
            this.loadData();
        }

        // Starts with a black screen, and flag_newgrf stays false until work draws.
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        buffer_canvas.drawPaint(p);


        flag_newgrf = false;
        this.ready = true;
        return true;
    }

    /**
     * Writes each non-constant slot under key "datasegment_data" + (i - datasegment_const + 393).
     * For example, with 100 constants, slot 100 is stored as datasegment_data393. apply writes in
     * the background.
     */
    public void saveData() {
        if (!this.ready) return;
        SharedPreferences.Editor e;

        e = this.sPref.edit();

        // The marker key includes version_for_save, so saves written under another value are not
        // found by loadData.
        e.putBoolean("datasegment_data_isset_v"+this.version_for_save, true);
        int i2 = 393;
        for (int i=this.datasegment_const; i<this.datasegment_size; i++) {
            e.putInt("datasegment_data"+i2, this.datasegment_data[i]);
            i2++;
        }

        e.apply();
    }

    /**
     * Reads back the same keys as saveData, only when the marker is set. A missing key keeps the
     * slot's current value.
     */
    private void loadData() {
        if(!this.sPref.getBoolean("datasegment_data_isset_v"+this.version_for_save, false)) return;
        int i2 = 393;
        for (int i=this.datasegment_const; i<this.datasegment_size; i++) {
            this.datasegment_data[i] = this.sPref.getInt("datasegment_data"+i2, this.datasegment_data[i]);
            i2++;
        }
        // Resumes at the reload point instead of at the start of the program.
        this.code_index = this.syssegment_reload;
    }


    /**
     * Images are cached by number in the LRU cache, so repeated draw instructions decode each file
     * once until it is evicted.
     */
    protected Bitmap getBitmap(int n)  {
        Bitmap b = mMemoryCache.get(n);
        if(b == null) {
            String img_h = "img_" + n;
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inSampleSize = 1;
            // inScaled off with a default inDensity decodes the image at its stored pixel size, so
            // coordinates in the script map one-to-one onto the buffer.
            ops.inScaled = false;
            ops.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            final Resources res = this.main.getResources();
            int resID = res.getIdentifier(img_h, "raw", this.main.getPackageName());
            b = BitmapFactory.decodeResource(res, resID, ops);
            mMemoryCache.put(n, b);
        }
        return b;
    }

}
