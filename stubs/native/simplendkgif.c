/*
 * Stand-in for the native library "simplendkgif" that the app's
 * com.duapps.gifmaker.simplendkgif.GifEncoder and GifDecoder load. That library is not part of
 * the project, so this small portable C99 JNI library does the same work:
 *
 *  - GifEncoder: nativeInit opens a GIF89a file of the given size, nativeEncodeFrame quantizes a
 *    Bitmap's pixels to a palette of at most 256 colours (median cut, optional Floyd-Steinberg
 *    dithering) and writes it as one LZW-compressed frame with the given delay, nativeClose writes
 *    the trailer and closes the file.
 *  - GifDecoder: nativeLoad reads a whole GIF file, composites every frame onto a full-size ARGB
 *    canvas (honouring transparency and the disposal methods) and keeps each result with its delay,
 *    so the getters hand out full-size ARGB_8888 Bitmaps made with Bitmap.createBitmap.
 *
 * Pixels move through the Java Bitmap API (getWidth, getHeight, getPixels, createBitmap), so the
 * library needs no Android native headers. It writes nothing to stdout or stderr.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ------------------------------------------------------------------------------------------ */
/* Shared helpers                                                                             */
/* ------------------------------------------------------------------------------------------ */

static void *handle_to_pointer(jlong handle) {
    return (void *) (intptr_t) handle;
}

static jlong pointer_to_handle(void *pointer) {
    return (jlong) (intptr_t) pointer;
}

static int clamp_int(int value, int low, int high) {
    return value < low ? low : (value > high ? high : value);
}

/* ------------------------------------------------------------------------------------------ */
/* Encoder                                                                                    */
/* ------------------------------------------------------------------------------------------ */

/* Colour histogram precision: 5 bits per channel, 32768 cells. */
#define HIST_BITS 5
#define HIST_SIZE (1 << (3 * HIST_BITS))
#define HIST_INDEX(r, g, b) ((((r) >> 3) << 10) | (((g) >> 3) << 5) | ((b) >> 3))

typedef struct {
    FILE *file;
    int width;
    int height;
    /* Palette size in bits (1..8). */
    int palette_bits;
    /* Floyd-Steinberg error share in eighths (0 = no dithering, 8 = full error). */
    int dither_eighths;
    /* Work buffers, sized for one frame. */
    uint32_t *pixels;
    uint8_t *indices;
    uint32_t *counts;
    uint64_t *sums;
    int16_t *lookup;
} Encoder;

typedef struct {
    int low[3];
    int high[3];
    uint32_t count;
} ColourBox;

static void put_short(FILE *file, int value) {
    fputc(value & 0xFF, file);
    fputc((value >> 8) & 0xFF, file);
}

/* Shrinks a box to the cells that hold colours and counts its pixels. */
static void shrink_box(const uint32_t *counts, ColourBox *box) {
    int low[3] = {31, 31, 31};
    int high[3] = {0, 0, 0};
    uint32_t total = 0;
    for (int r = box->low[0]; r <= box->high[0]; r++) {
        for (int g = box->low[1]; g <= box->high[1]; g++) {
            for (int b = box->low[2]; b <= box->high[2]; b++) {
                uint32_t count = counts[(r << 10) | (g << 5) | b];
                if (count == 0) {
                    continue;
                }
                total += count;
                if (r < low[0]) low[0] = r;
                if (r > high[0]) high[0] = r;
                if (g < low[1]) low[1] = g;
                if (g > high[1]) high[1] = g;
                if (b < low[2]) low[2] = b;
                if (b > high[2]) high[2] = b;
            }
        }
    }
    box->count = total;
    if (total > 0) {
        memcpy(box->low, low, sizeof(low));
        memcpy(box->high, high, sizeof(high));
    }
}

/* Pixels of the box whose coordinate on the axis equals value. */
static uint32_t slice_count(const uint32_t *counts, const ColourBox *box, int axis, int value) {
    int low[3];
    int high[3];
    memcpy(low, box->low, sizeof(low));
    memcpy(high, box->high, sizeof(high));
    low[axis] = value;
    high[axis] = value;
    uint32_t total = 0;
    for (int r = low[0]; r <= high[0]; r++) {
        for (int g = low[1]; g <= high[1]; g++) {
            for (int b = low[2]; b <= high[2]; b++) {
                total += counts[(r << 10) | (g << 5) | b];
            }
        }
    }
    return total;
}

/*
 * Median cut over the histogram: the box with the most pixels times its longest side is split at
 * the pixel median of that side, until the palette is full or no box holds two cells. Each palette
 * colour is the mean of the real colours in its box. Returns the number of colours.
 */
static int build_palette(Encoder *encoder, uint8_t palette[256][3]) {
    int wanted = 1 << encoder->palette_bits;
    ColourBox boxes[256];
    int box_count = 1;
    boxes[0].low[0] = boxes[0].low[1] = boxes[0].low[2] = 0;
    boxes[0].high[0] = boxes[0].high[1] = boxes[0].high[2] = 31;
    shrink_box(encoder->counts, &boxes[0]);

    while (box_count < wanted) {
        int best = -1;
        int best_axis = 0;
        double best_score = 0;
        for (int i = 0; i < box_count; i++) {
            int axis = 0;
            for (int a = 1; a < 3; a++) {
                if (boxes[i].high[a] - boxes[i].low[a] > boxes[i].high[axis] - boxes[i].low[axis]) {
                    axis = a;
                }
            }
            int side = boxes[i].high[axis] - boxes[i].low[axis];
            if (side == 0) {
                continue;
            }
            double score = (double) boxes[i].count * side;
            if (score > best_score) {
                best_score = score;
                best = i;
                best_axis = axis;
            }
        }
        if (best < 0) {
            break;
        }
        ColourBox *box = &boxes[best];
        uint32_t half = box->count / 2;
        uint32_t running = 0;
        int cut = box->low[best_axis];
        for (int v = box->low[best_axis]; v < box->high[best_axis]; v++) {
            running += slice_count(encoder->counts, box, best_axis, v);
            cut = v;
            if (running >= half) {
                break;
            }
        }
        ColourBox upper = *box;
        box->high[best_axis] = cut;
        upper.low[best_axis] = cut + 1;
        shrink_box(encoder->counts, box);
        shrink_box(encoder->counts, &upper);
        boxes[box_count++] = upper;
    }

    int colours = 0;
    for (int i = 0; i < box_count; i++) {
        uint64_t sum[3] = {0, 0, 0};
        uint64_t total = 0;
        for (int r = boxes[i].low[0]; r <= boxes[i].high[0]; r++) {
            for (int g = boxes[i].low[1]; g <= boxes[i].high[1]; g++) {
                for (int b = boxes[i].low[2]; b <= boxes[i].high[2]; b++) {
                    int cell = (r << 10) | (g << 5) | b;
                    total += encoder->counts[cell];
                    sum[0] += encoder->sums[cell * 3];
                    sum[1] += encoder->sums[cell * 3 + 1];
                    sum[2] += encoder->sums[cell * 3 + 2];
                }
            }
        }
        if (total == 0) {
            continue;
        }
        for (int c = 0; c < 3; c++) {
            palette[colours][c] = (uint8_t) ((sum[c] + total / 2) / total);
        }
        colours++;
    }
    if (colours == 0) {
        palette[0][0] = palette[0][1] = palette[0][2] = 0;
        colours = 1;
    }
    return colours;
}

/* Nearest palette entry to a colour, found through a per-cell cache. */
static int nearest_colour(Encoder *encoder, uint8_t palette[256][3], int colours, int r, int g, int b) {
    int cell = HIST_INDEX(r, g, b);
    if (encoder->lookup[cell] >= 0) {
        return encoder->lookup[cell];
    }
    /* A cell that holds pixels is matched by their mean colour, an empty one by its centre. */
    int tr, tg, tb;
    uint32_t count = encoder->counts[cell];
    if (count > 0) {
        tr = (int) (encoder->sums[cell * 3] / count);
        tg = (int) (encoder->sums[cell * 3 + 1] / count);
        tb = (int) (encoder->sums[cell * 3 + 2] / count);
    } else {
        tr = (r & 0xF8) | 4;
        tg = (g & 0xF8) | 4;
        tb = (b & 0xF8) | 4;
    }
    int best = 0;
    long best_distance = -1;
    for (int i = 0; i < colours; i++) {
        long dr = tr - palette[i][0];
        long dg = tg - palette[i][1];
        long db = tb - palette[i][2];
        long distance = dr * dr * 2 + dg * dg * 4 + db * db * 3;
        if (best_distance < 0 || distance < best_distance) {
            best_distance = distance;
            best = i;
        }
    }
    encoder->lookup[cell] = (int16_t) best;
    return best;
}

/* Maps every pixel to a palette index, spreading part of the error to the neighbours. */
static void map_pixels(Encoder *encoder, uint8_t palette[256][3], int colours) {
    int width = encoder->width;
    int height = encoder->height;
    int *errors = NULL;
    if (encoder->dither_eighths > 0) {
        /* Two rows of r, g, b errors, with one spare cell on each side. */
        errors = calloc((size_t) (width + 2) * 3 * 2, sizeof(int));
    }
    for (int y = 0; y < height; y++) {
        int *current = NULL;
        int *next = NULL;
        if (errors != NULL) {
            current = errors + ((y & 1) ? (width + 2) * 3 : 0);
            next = errors + ((y & 1) ? 0 : (width + 2) * 3);
            memset(next, 0, sizeof(int) * (width + 2) * 3);
        }
        for (int x = 0; x < width; x++) {
            uint32_t pixel = encoder->pixels[y * width + x];
            int rgb[3] = {(int) ((pixel >> 16) & 0xFF), (int) ((pixel >> 8) & 0xFF), (int) (pixel & 0xFF)};
            if (current != NULL) {
                for (int c = 0; c < 3; c++) {
                    rgb[c] = clamp_int(rgb[c] + current[(x + 1) * 3 + c] / 16, 0, 255);
                }
            }
            int index = nearest_colour(encoder, palette, colours, rgb[0], rgb[1], rgb[2]);
            encoder->indices[y * width + x] = (uint8_t) index;
            if (current != NULL) {
                for (int c = 0; c < 3; c++) {
                    int error = (rgb[c] - palette[index][c]) * encoder->dither_eighths / 8;
                    current[(x + 2) * 3 + c] += error * 7;
                    next[x * 3 + c] += error * 3;
                    next[(x + 1) * 3 + c] += error * 5;
                    next[(x + 2) * 3 + c] += error;
                }
            }
        }
    }
    free(errors);
}

/* Packs variable-length codes into 255-byte data sub-blocks. */
typedef struct {
    FILE *file;
    uint32_t bits;
    int bit_count;
    uint8_t block[255];
    int block_size;
} CodeWriter;

static void flush_block(CodeWriter *writer) {
    if (writer->block_size > 0) {
        fputc(writer->block_size, writer->file);
        fwrite(writer->block, 1, (size_t) writer->block_size, writer->file);
        writer->block_size = 0;
    }
}

static void write_code(CodeWriter *writer, int code, int size) {
    writer->bits |= (uint32_t) code << writer->bit_count;
    writer->bit_count += size;
    while (writer->bit_count >= 8) {
        writer->block[writer->block_size++] = (uint8_t) (writer->bits & 0xFF);
        writer->bits >>= 8;
        writer->bit_count -= 8;
        if (writer->block_size == 255) {
            flush_block(writer);
        }
    }
}

/*
 * GIF LZW: codes grow from min_code_size + 1 bits up to 12, the table is cleared when it is full.
 * The dictionary is a hash of (prefix code, next index) pairs.
 */
static void write_lzw(FILE *file, const uint8_t *indices, long count, int min_code_size) {
    enum { TABLE_SIZE = 5003 };
    int32_t keys[TABLE_SIZE];
    int16_t codes[TABLE_SIZE];
    CodeWriter writer;
    memset(&writer, 0, sizeof(writer));
    writer.file = file;

    int clear_code = 1 << min_code_size;
    int end_code = clear_code + 1;
    int code_size = min_code_size + 1;
    int max_code = end_code;
    /* Codes written since the last clear, used to follow the reader's table growth at the end. */
    long written = 0;

    fputc(min_code_size, file);
    memset(keys, 0xFF, sizeof(keys));
    write_code(&writer, clear_code, code_size);

    int prefix = indices[0];
    for (long i = 1; i < count; i++) {
        int next = indices[i];
        int32_t key = (prefix << 8) | next;
        int slot = (int) (((uint32_t) key * 2654435761u) % TABLE_SIZE);
        int found = -1;
        while (keys[slot] != -1) {
            if (keys[slot] == key) {
                found = codes[slot];
                break;
            }
            slot = (slot + 1) % TABLE_SIZE;
        }
        if (found >= 0) {
            prefix = found;
            continue;
        }
        write_code(&writer, prefix, code_size);
        written++;
        max_code++;
        keys[slot] = key;
        codes[slot] = (int16_t) max_code;
        if (max_code >= (1 << code_size) && code_size < 12) {
            code_size++;
        }
        if (max_code == 4095) {
            write_code(&writer, clear_code, code_size);
            memset(keys, 0xFF, sizeof(keys));
            code_size = min_code_size + 1;
            max_code = end_code;
            written = 0;
        }
        prefix = next;
    }
    write_code(&writer, prefix, code_size);
    written++;
    /* A reader adds a table entry for every code after the first, so it may widen before EOI. */
    if (written > 1 && max_code + 1 >= (1 << code_size) && code_size < 12) {
        code_size++;
    }
    write_code(&writer, end_code, code_size);
    if (writer.bit_count > 0) {
        write_code(&writer, 0, 8 - writer.bit_count);
    }
    flush_block(&writer);
    fputc(0, file);
}

/* Reads the bitmap's pixels into the encoder's buffer, scaling to the GIF size if they differ. */
static int read_bitmap(JNIEnv *env, Encoder *encoder, jobject bitmap) {
    jclass bitmap_class = (*env)->GetObjectClass(env, bitmap);
    jmethodID get_width = (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I");
    jmethodID get_height = (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I");
    jmethodID get_pixels = (*env)->GetMethodID(env, bitmap_class, "getPixels", "([IIIIIII)V");
    if (get_width == NULL || get_height == NULL || get_pixels == NULL) {
        return 0;
    }
    int width = (*env)->CallIntMethod(env, bitmap, get_width);
    int height = (*env)->CallIntMethod(env, bitmap, get_height);
    if (width <= 0 || height <= 0 || (*env)->ExceptionCheck(env)) {
        return 0;
    }
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bitmap, get_pixels, array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, array);
        return 0;
    }
    jint *source = (*env)->GetIntArrayElements(env, array, NULL);
    for (int y = 0; y < encoder->height; y++) {
        int source_y = (int) ((long) y * height / encoder->height);
        for (int x = 0; x < encoder->width; x++) {
            int source_x = (int) ((long) x * width / encoder->width);
            encoder->pixels[y * encoder->width + x] = (uint32_t) source[source_y * width + source_x];
        }
    }
    (*env)->ReleaseIntArrayElements(env, array, source, JNI_ABORT);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, bitmap_class);
    return 1;
}

static void free_encoder(Encoder *encoder) {
    if (encoder->file != NULL) {
        fclose(encoder->file);
    }
    free(encoder->pixels);
    free(encoder->indices);
    free(encoder->counts);
    free(encoder->sums);
    free(encoder->lookup);
    free(encoder);
}

/*
 * Opens the GIF. The app's BasicEncoder fills the loop and the two max slots with its quality,
 * border and dither settings (6, 7, 6 or 4, 5, 4): the first sets the palette size to
 * 2^(value + 2) colours (at most 256), the third the dithering strength in eighths of the error.
 * The border value has no counterpart in this encoder. Every GIF loops forever.
 */
JNIEXPORT jlong JNICALL Java_com_duapps_gifmaker_simplendkgif_GifEncoder_nativeInit(
        JNIEnv *env, jobject thiz, jint width, jint height, jstring path, jint loop,
        jint max_width, jint max_height) {
    (void) thiz;
    (void) max_width;
    if (width <= 0 || height <= 0 || width > 65535 || height > 65535 || path == NULL) {
        return 0;
    }
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    if (file_path == NULL) {
        return 0;
    }
    FILE *file = fopen(file_path, "wb");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (file == NULL) {
        return 0;
    }
    Encoder *encoder = calloc(1, sizeof(Encoder));
    if (encoder == NULL) {
        fclose(file);
        return 0;
    }
    encoder->file = file;
    encoder->width = width;
    encoder->height = height;
    encoder->palette_bits = clamp_int(loop + 2, 1, 8);
    encoder->dither_eighths = clamp_int(max_height, 0, 8);
    long size = (long) width * height;
    encoder->pixels = malloc(sizeof(uint32_t) * (size_t) size);
    encoder->indices = malloc((size_t) size);
    encoder->counts = malloc(sizeof(uint32_t) * HIST_SIZE);
    encoder->sums = malloc(sizeof(uint64_t) * HIST_SIZE * 3);
    encoder->lookup = malloc(sizeof(int16_t) * HIST_SIZE);
    if (encoder->pixels == NULL || encoder->indices == NULL || encoder->counts == NULL
            || encoder->sums == NULL || encoder->lookup == NULL) {
        free_encoder(encoder);
        return 0;
    }

    fwrite("GIF89a", 1, 6, file);
    /* Logical screen: no global colour table (each frame has its own), 8-bit colour resolution. */
    put_short(file, width);
    put_short(file, height);
    fputc(0x70, file);
    fputc(0, file);
    fputc(0, file);
    /* NETSCAPE2.0 application extension: loop count 0, repeat forever. */
    fputc(0x21, file);
    fputc(0xFF, file);
    fputc(11, file);
    fwrite("NETSCAPE2.0", 1, 11, file);
    fputc(3, file);
    fputc(1, file);
    put_short(file, 0);
    fputc(0, file);
    return pointer_to_handle(encoder);
}

/* Writes one frame shown for delay_ms milliseconds (GIF stores hundredths of a second). */
JNIEXPORT jboolean JNICALL Java_com_duapps_gifmaker_simplendkgif_GifEncoder_nativeEncodeFrame(
        JNIEnv *env, jobject thiz, jlong handle, jobject bitmap, jlong delay_ms) {
    (void) thiz;
    Encoder *encoder = handle_to_pointer(handle);
    if (encoder == NULL || bitmap == NULL || !read_bitmap(env, encoder, bitmap)) {
        return JNI_FALSE;
    }
    long size = (long) encoder->width * encoder->height;
    memset(encoder->counts, 0, sizeof(uint32_t) * HIST_SIZE);
    memset(encoder->sums, 0, sizeof(uint64_t) * HIST_SIZE * 3);
    memset(encoder->lookup, 0xFF, sizeof(int16_t) * HIST_SIZE);
    for (long i = 0; i < size; i++) {
        uint32_t pixel = encoder->pixels[i];
        int r = (int) ((pixel >> 16) & 0xFF);
        int g = (int) ((pixel >> 8) & 0xFF);
        int b = (int) (pixel & 0xFF);
        int cell = HIST_INDEX(r, g, b);
        encoder->counts[cell]++;
        encoder->sums[cell * 3] += (uint64_t) r;
        encoder->sums[cell * 3 + 1] += (uint64_t) g;
        encoder->sums[cell * 3 + 2] += (uint64_t) b;
    }
    uint8_t palette[256][3];
    int colours = build_palette(encoder, palette);
    map_pixels(encoder, palette, colours);

    int table_bits = 1;
    while ((1 << table_bits) < colours) {
        table_bits++;
    }
    long delay = (delay_ms + 5) / 10;
    if (delay < 0) {
        delay = 0;
    }
    if (delay > 65535) {
        delay = 65535;
    }
    FILE *file = encoder->file;
    /* Graphic control extension: keep the frame in place, no transparency. */
    fputc(0x21, file);
    fputc(0xF9, file);
    fputc(4, file);
    fputc(0x04, file);
    put_short(file, (int) delay);
    fputc(0, file);
    fputc(0, file);
    /* Image descriptor covering the whole screen, with a local colour table. */
    fputc(0x2C, file);
    put_short(file, 0);
    put_short(file, 0);
    put_short(file, encoder->width);
    put_short(file, encoder->height);
    fputc(0x80 | (table_bits - 1), file);
    for (int i = 0; i < (1 << table_bits); i++) {
        if (i < colours) {
            fwrite(palette[i], 1, 3, file);
        } else {
            fputc(0, file);
            fputc(0, file);
            fputc(0, file);
        }
    }
    write_lzw(file, encoder->indices, size, table_bits < 2 ? 2 : table_bits);
    return ferror(file) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_duapps_gifmaker_simplendkgif_GifEncoder_nativeClose(
        JNIEnv *env, jobject thiz, jlong handle) {
    (void) env;
    (void) thiz;
    Encoder *encoder = handle_to_pointer(handle);
    if (encoder == NULL) {
        return;
    }
    fputc(0x3B, encoder->file);
    free_encoder(encoder);
}

/* ------------------------------------------------------------------------------------------ */
/* Decoder                                                                                    */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    int width;
    int height;
    int frame_count;
    int capacity;
    /* One full-size ARGB canvas per frame. */
    uint32_t **frames;
    int *delays;
} Decoder;

typedef struct {
    const uint8_t *data;
    long size;
    long position;
} Reader;

static int read_byte(Reader *reader) {
    if (reader->position >= reader->size) {
        return -1;
    }
    return reader->data[reader->position++];
}

static int read_short(Reader *reader) {
    int low = read_byte(reader);
    int high = read_byte(reader);
    if (low < 0 || high < 0) {
        return -1;
    }
    return low | (high << 8);
}

static int read_colour_table(Reader *reader, uint32_t *table, int entries) {
    for (int i = 0; i < entries; i++) {
        if (reader->position + 3 > reader->size) {
            return 0;
        }
        const uint8_t *rgb = reader->data + reader->position;
        table[i] = 0xFF000000u | ((uint32_t) rgb[0] << 16) | ((uint32_t) rgb[1] << 8) | rgb[2];
        reader->position += 3;
    }
    return 1;
}

static int skip_sub_blocks(Reader *reader) {
    for (;;) {
        int length = read_byte(reader);
        if (length < 0) {
            return 0;
        }
        if (length == 0) {
            return 1;
        }
        reader->position += length;
    }
}

/*
 * Decodes the LZW data of one image into pixel_count indices. Missing data leaves the rest 0.
 * Returns 0 on malformed codes.
 */
static int read_lzw(Reader *reader, uint8_t *out, long pixel_count) {
    int min_code_size = read_byte(reader);
    if (min_code_size < 1 || min_code_size > 11) {
        return 0;
    }
    static const int max_codes = 4096;
    uint16_t prefix[4096];
    uint8_t suffix[4096];
    uint8_t stack[4097];
    int clear_code = 1 << min_code_size;
    int end_code = clear_code + 1;
    int code_size = min_code_size + 1;
    int available = clear_code + 2;
    int old_code = -1;
    uint8_t first = 0;
    uint32_t bits = 0;
    int bit_count = 0;
    int block_left = 0;
    long written = 0;
    int finished = 0;

    for (int i = 0; i < clear_code; i++) {
        prefix[i] = 0;
        suffix[i] = (uint8_t) i;
    }
    while (!finished && written < pixel_count) {
        while (bit_count < code_size) {
            if (block_left == 0) {
                block_left = read_byte(reader);
                if (block_left <= 0) {
                    finished = 1;
                    break;
                }
            }
            int value = read_byte(reader);
            if (value < 0) {
                finished = 1;
                break;
            }
            block_left--;
            bits |= (uint32_t) value << bit_count;
            bit_count += 8;
        }
        if (finished) {
            break;
        }
        int code = (int) (bits & ((1u << code_size) - 1));
        bits >>= code_size;
        bit_count -= code_size;

        if (code == clear_code) {
            code_size = min_code_size + 1;
            available = clear_code + 2;
            old_code = -1;
            continue;
        }
        if (code == end_code) {
            break;
        }
        if (old_code < 0) {
            if (code >= clear_code) {
                return 0;
            }
            out[written++] = (uint8_t) code;
            old_code = code;
            first = (uint8_t) code;
            continue;
        }
        int in_code = code;
        int top = 0;
        if (code >= available) {
            if (code > available) {
                return 0;
            }
            stack[top++] = first;
            code = old_code;
        }
        while (code >= clear_code) {
            if (top >= 4096) {
                return 0;
            }
            stack[top++] = suffix[code];
            code = prefix[code];
        }
        first = suffix[code];
        stack[top++] = first;
        if (available < max_codes) {
            prefix[available] = (uint16_t) old_code;
            suffix[available] = first;
            available++;
            if ((available & ((1 << code_size) - 1)) == 0 && available < max_codes) {
                code_size++;
            }
        }
        old_code = in_code;
        while (top > 0 && written < pixel_count) {
            out[written++] = stack[--top];
        }
    }
    /* Skip what is left of this image's data sub-blocks. */
    if (block_left > 0) {
        reader->position += block_left;
    }
    if (!finished) {
        skip_sub_blocks(reader);
    }
    return 1;
}

static void free_decoder_frames(Decoder *decoder) {
    for (int i = 0; i < decoder->frame_count; i++) {
        free(decoder->frames[i]);
    }
    free(decoder->frames);
    free(decoder->delays);
    decoder->frames = NULL;
    decoder->delays = NULL;
    decoder->frame_count = 0;
    decoder->capacity = 0;
}

static int add_frame(Decoder *decoder, const uint32_t *canvas, int delay_ms) {
    if (decoder->frame_count == decoder->capacity) {
        int capacity = decoder->capacity == 0 ? 16 : decoder->capacity * 2;
        uint32_t **frames = realloc(decoder->frames, sizeof(uint32_t *) * (size_t) capacity);
        if (frames == NULL) {
            return 0;
        }
        decoder->frames = frames;
        int *delays = realloc(decoder->delays, sizeof(int) * (size_t) capacity);
        if (delays == NULL) {
            return 0;
        }
        decoder->delays = delays;
        decoder->capacity = capacity;
    }
    size_t bytes = sizeof(uint32_t) * (size_t) decoder->width * (size_t) decoder->height;
    uint32_t *copy = malloc(bytes);
    if (copy == NULL) {
        return 0;
    }
    memcpy(copy, canvas, bytes);
    decoder->frames[decoder->frame_count] = copy;
    decoder->delays[decoder->frame_count] = delay_ms;
    decoder->frame_count++;
    return 1;
}

/* Parses the whole file. The canvas starts transparent; frames are drawn over it in order. */
static int parse_gif(Decoder *decoder, Reader *reader) {
    if (reader->size < 13 || memcmp(reader->data, "GIF", 3) != 0) {
        return 0;
    }
    reader->position = 6;
    int width = read_short(reader);
    int height = read_short(reader);
    int packed = read_byte(reader);
    read_byte(reader);
    read_byte(reader);
    if (width <= 0 || height <= 0 || packed < 0) {
        return 0;
    }
    decoder->width = width;
    decoder->height = height;
    uint32_t global_table[256];
    int global_entries = 0;
    if (packed & 0x80) {
        global_entries = 1 << ((packed & 7) + 1);
        if (!read_colour_table(reader, global_table, global_entries)) {
            return 0;
        }
    }

    size_t canvas_size = (size_t) width * (size_t) height;
    uint32_t *canvas = calloc(canvas_size, sizeof(uint32_t));
    uint32_t *saved = malloc(canvas_size * sizeof(uint32_t));
    uint8_t *indices = NULL;
    if (canvas == NULL || saved == NULL) {
        free(canvas);
        free(saved);
        return 0;
    }
    int delay_cs = 0;
    int disposal = 0;
    int transparent = -1;
    int ok = 1;
    int done = 0;
    while (ok && !done) {
        int block = read_byte(reader);
        switch (block) {
            case 0x21: {
                int label = read_byte(reader);
                if (label == 0xF9) {
                    int length = read_byte(reader);
                    long start = reader->position;
                    int flags = read_byte(reader);
                    delay_cs = read_short(reader);
                    int index = read_byte(reader);
                    if (length < 4 || flags < 0 || delay_cs < 0 || index < 0) {
                        ok = 0;
                        break;
                    }
                    disposal = (flags >> 2) & 7;
                    transparent = (flags & 1) ? index : -1;
                    reader->position = start + length;
                    ok = skip_sub_blocks(reader);
                } else {
                    ok = label >= 0 && skip_sub_blocks(reader);
                }
                break;
            }
            case 0x2C: {
                int left = read_short(reader);
                int top = read_short(reader);
                int image_width = read_short(reader);
                int image_height = read_short(reader);
                int image_flags = read_byte(reader);
                if (left < 0 || top < 0 || image_width < 0 || image_height < 0 || image_flags < 0) {
                    ok = 0;
                    break;
                }
                uint32_t local_table[256];
                const uint32_t *table = global_table;
                int entries = global_entries;
                if (image_flags & 0x80) {
                    entries = 1 << ((image_flags & 7) + 1);
                    if (!read_colour_table(reader, local_table, entries)) {
                        ok = 0;
                        break;
                    }
                    table = local_table;
                }
                long pixel_count = (long) image_width * image_height;
                free(indices);
                indices = calloc(pixel_count > 0 ? (size_t) pixel_count : 1, 1);
                if (indices == NULL || !read_lzw(reader, indices, pixel_count)) {
                    ok = 0;
                    break;
                }
                if (disposal == 3) {
                    memcpy(saved, canvas, canvas_size * sizeof(uint32_t));
                }
                /* Interlaced rows come in four passes: every 8th from 0, 8th from 4, 4th from 2,
                   2nd from 1. */
                int interlaced = (image_flags & 0x40) != 0;
                int pass = 0;
                int step = 8;
                int row = 0;
                for (int i = 0; i < image_height; i++) {
                    int y = i;
                    if (interlaced) {
                        if (row >= image_height) {
                            static const int starts[4] = {0, 4, 2, 1};
                            static const int steps[4] = {8, 8, 4, 2};
                            while (++pass < 4 && starts[pass] >= image_height) {
                            }
                            if (pass >= 4) {
                                break;
                            }
                            row = starts[pass];
                            step = steps[pass];
                        }
                        y = row;
                        row += step;
                    }
                    int canvas_y = top + y;
                    if (canvas_y >= height) {
                        continue;
                    }
                    for (int x = 0; x < image_width; x++) {
                        int canvas_x = left + x;
                        if (canvas_x >= width) {
                            break;
                        }
                        int index = indices[(long) i * image_width + x];
                        if (index == transparent || index >= entries) {
                            continue;
                        }
                        canvas[(size_t) canvas_y * width + canvas_x] = table[index];
                    }
                }
                if (!add_frame(decoder, canvas, delay_cs * 10)) {
                    ok = 0;
                    break;
                }
                /* Prepare the canvas for the next frame. */
                if (disposal == 2) {
                    for (int y = top; y < top + image_height && y < height; y++) {
                        for (int x = left; x < left + image_width && x < width; x++) {
                            canvas[(size_t) y * width + x] = 0;
                        }
                    }
                } else if (disposal == 3) {
                    memcpy(canvas, saved, canvas_size * sizeof(uint32_t));
                }
                delay_cs = 0;
                disposal = 0;
                transparent = -1;
                break;
            }
            case 0x3B:
                done = 1;
                break;
            default:
                /* A file cut short keeps the frames read so far. */
                done = 1;
                break;
        }
    }
    free(indices);
    free(canvas);
    free(saved);
    return ok && decoder->frame_count > 0;
}

JNIEXPORT jlong JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeInit(
        JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    return pointer_to_handle(calloc(1, sizeof(Decoder)));
}

JNIEXPORT jboolean JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeLoad(
        JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    (void) thiz;
    Decoder *decoder = handle_to_pointer(handle);
    if (decoder == NULL || path == NULL) {
        return JNI_FALSE;
    }
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    if (file_path == NULL) {
        return JNI_FALSE;
    }
    FILE *file = fopen(file_path, "rb");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (file == NULL) {
        return JNI_FALSE;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    uint8_t *data = size > 0 ? malloc((size_t) size) : NULL;
    if (data == NULL || fread(data, 1, (size_t) size, file) != (size_t) size) {
        free(data);
        fclose(file);
        return JNI_FALSE;
    }
    fclose(file);
    free_decoder_frames(decoder);
    Reader reader = {data, size, 0};
    int ok = parse_gif(decoder, &reader);
    free(data);
    if (!ok) {
        free_decoder_frames(decoder);
        decoder->width = 0;
        decoder->height = 0;
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeClose(
        JNIEnv *env, jobject thiz, jlong handle) {
    (void) env;
    (void) thiz;
    Decoder *decoder = handle_to_pointer(handle);
    if (decoder != NULL) {
        free_decoder_frames(decoder);
        free(decoder);
    }
}

JNIEXPORT jint JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeGetWidth(
        JNIEnv *env, jobject thiz, jlong handle) {
    (void) env;
    (void) thiz;
    Decoder *decoder = handle_to_pointer(handle);
    return decoder == NULL ? 0 : decoder->width;
}

JNIEXPORT jint JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeGetHeight(
        JNIEnv *env, jobject thiz, jlong handle) {
    (void) env;
    (void) thiz;
    Decoder *decoder = handle_to_pointer(handle);
    return decoder == NULL ? 0 : decoder->height;
}

JNIEXPORT jint JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeGetFrameCount(
        JNIEnv *env, jobject thiz, jlong handle) {
    (void) env;
    (void) thiz;
    Decoder *decoder = handle_to_pointer(handle);
    return decoder == NULL ? 0 : decoder->frame_count;
}

JNIEXPORT jint JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeGetDelay(
        JNIEnv *env, jobject thiz, jlong handle, jint index) {
    (void) env;
    (void) thiz;
    Decoder *decoder = handle_to_pointer(handle);
    if (decoder == NULL || index < 0 || index >= decoder->frame_count) {
        return 0;
    }
    return decoder->delays[index];
}

/* A new ARGB_8888 Bitmap of the composited frame, or null for a bad index. */
JNIEXPORT jobject JNICALL Java_com_duapps_gifmaker_simplendkgif_GifDecoder_nativeGetFrame(
        JNIEnv *env, jobject thiz, jlong handle, jint index) {
    (void) thiz;
    Decoder *decoder = handle_to_pointer(handle);
    if (decoder == NULL || index < 0 || index >= decoder->frame_count) {
        return NULL;
    }
    jsize size = (jsize) ((long) decoder->width * decoder->height);
    jintArray array = (*env)->NewIntArray(env, size);
    if (array == NULL) {
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, array, 0, size, (const jint *) decoder->frames[index]);
    jclass config_class = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jclass bitmap_class = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (config_class == NULL || bitmap_class == NULL) {
        return NULL;
    }
    jfieldID argb_field = (*env)->GetStaticFieldID(env, config_class, "ARGB_8888",
            "Landroid/graphics/Bitmap$Config;");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmap_class, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    if (argb_field == NULL || create == NULL) {
        return NULL;
    }
    jobject config = (*env)->GetStaticObjectField(env, config_class, argb_field);
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmap_class, create, array,
            decoder->width, decoder->height, config);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, config);
    return bitmap;
}
