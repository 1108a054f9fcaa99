/*
 * generator.c - the app's JNI library "generator", loaded by MainActivity.
 *
 * createPuzzleW and createPuzzleWI place the words in a grid and return it as text: cells
 * joined by U+2581, rows joined by U+2582. arrResults and arrResultsI return where the last
 * grid of each kind put its words, one row per word: word, direction, row, column.
 * All text is handled as UTF-16 (jchar), so non-Latin letters and clusters pass unchanged.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CELL_SEP 0x2581
#define ROW_SEP 0x2582
#define MAX_WORDS 100
#define MAX_ATTEMPTS 20
#define DIRECTIONS 4

/* "-" right, "|" down, "\" down-right, "/" down-left: the directions GridDrawRunnable draws. */
static const int DIR_ROW[DIRECTIONS] = { 0, 1, 1, 1 };
static const int DIR_COL[DIRECTIONS] = { 1, 0, 1, -1 };
static const jchar DIR_CHAR[DIRECTIONS] = { '-', '|', '\\', '/' };

/* The text of one cell: a single letter, or a letter cluster. Empty cells have text NULL. */
typedef struct {
    const jchar *text;
    int len;
} Unit;

typedef struct {
    Unit *units;
    int count;
} Word;

typedef struct {
    int placed;
    int dir;
    int row;
    int col;
} Placement;

typedef struct {
    jchar *data;
    size_t len;
    size_t cap;
    int failed;
} Buffer;

/* Placements of the last grid: [0] for createPuzzleW, [1] for createPuzzleWI. */
static Buffer last_results[2];

static void buf_add(Buffer *b, const jchar *s, size_t n)
{
    if (b->failed)
        return;
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        jchar *data;
        while (cap < b->len + n)
            cap *= 2;
        data = realloc(b->data, cap * sizeof(jchar));
        if (data == NULL) {
            b->failed = 1;
            return;
        }
        b->data = data;
        b->cap = cap;
    }
    if (n > 0)
        memcpy(b->data + b->len, s, n * sizeof(jchar));
    b->len += n;
}

static void buf_char(Buffer *b, jchar c)
{
    buf_add(b, &c, 1);
}

static void buf_int(Buffer *b, int value)
{
    jchar digits[12];
    int n = 0;

    do {
        digits[n++] = (jchar) ('0' + value % 10);
        value /= 10;
    } while (value > 0);
    while (n > 0)
        buf_char(b, digits[--n]);
}

static jstring buf_to_string(JNIEnv *env, const Buffer *b)
{
    static const jchar empty = 0;

    if (b->failed) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom != NULL)
            (*env)->ThrowNew(env, oom, "generator");
        return NULL;
    }
    return (*env)->NewString(env, b->len > 0 ? b->data : &empty, (jsize) b->len);
}

/* Copies a Java string's UTF-16 chars; *len receives their count. NULL for a null string. */
static jchar *copy_chars(JNIEnv *env, jstring s, int *len)
{
    jchar *chars;

    *len = 0;
    if (s == NULL)
        return NULL;
    *len = (*env)->GetStringLength(env, s);
    chars = malloc((*len + 1) * sizeof(jchar));
    if (chars != NULL)
        (*env)->GetStringRegion(env, s, 0, *len, chars);
    return chars;
}

static int same_unit(Unit a, Unit b)
{
    return a.len == b.len && memcmp(a.text, b.text, a.len * sizeof(jchar)) == 0;
}

/*
 * A word fits where it stays inside the grid and each of its cells is empty or already holds
 * the same letter from a word running in another direction.
 */
static int fits(const Unit *cells, const unsigned char *dirs, int width, int height,
                const Word *word, int dir, int row, int col)
{
    int last_row = row + DIR_ROW[dir] * (word->count - 1);
    int last_col = col + DIR_COL[dir] * (word->count - 1);
    int i;

    if (last_row < 0 || last_row >= height || last_col < 0 || last_col >= width)
        return 0;
    for (i = 0; i < word->count; i++) {
        int cell = (row + DIR_ROW[dir] * i) * width + col + DIR_COL[dir] * i;
        if (cells[cell].text == NULL)
            continue;
        if (!same_unit(cells[cell], word->units[i]) || (dirs[cell] & (1 << dir)))
            return 0;
    }
    return 1;
}

/* Puts the word at a random position among all those where it fits; 0 if there is none. */
static int place_word(Unit *cells, unsigned char *dirs, int width, int height,
                      const Word *word, Placement *placement)
{
    int seen = 0;
    int dir, row, col, i;

    for (dir = 0; dir < DIRECTIONS; dir++) {
        for (row = 0; row < height; row++) {
            for (col = 0; col < width; col++) {
                if (!fits(cells, dirs, width, height, word, dir, row, col))
                    continue;
                seen++;
                if (rand() % seen == 0) {
                    placement->dir = dir;
                    placement->row = row;
                    placement->col = col;
                }
            }
        }
    }
    if (seen == 0)
        return 0;
    for (i = 0; i < word->count; i++) {
        int cell = (placement->row + DIR_ROW[placement->dir] * i) * width
                   + placement->col + DIR_COL[placement->dir] * i;
        cells[cell] = word->units[i];
        dirs[cell] |= (unsigned char) (1 << placement->dir);
    }
    placement->placed = 1;
    return 1;
}

/*
 * Places the words, longest first, in a width x height grid, retrying with a fresh grid when
 * one does not fit. Words that fit in no attempt are left out of the results. Empty cells get
 * random units of the pool. Returns the grid text and stores the placements in *results.
 */
static jstring make_puzzle(JNIEnv *env, int width, int height, const Word *words,
                           int word_count, const Unit *pool, int pool_count, Buffer *results)
{
    static const jchar blank = ' ';
    static int seeded = 0;
    size_t size = width > 0 && height > 0 ? (size_t) width * height : 0;
    Unit *cells = calloc(size + 1, sizeof(Unit));
    Unit *best_cells = calloc(size + 1, sizeof(Unit));
    unsigned char *dirs = calloc(size + 1, 1);
    Placement placements[MAX_WORDS];
    Placement best[MAX_WORDS];
    int order[MAX_WORDS];
    int best_count = -1;
    int attempt, i, j, row, col;
    Buffer grid = { 0 };
    jstring text;

    results->len = 0;
    results->failed = 0;
    if (size == 0)
        width = height = 0;
    if (cells == NULL || best_cells == NULL || dirs == NULL) {
        grid.failed = 1;
        goto done;
    }
    if (!seeded) {
        srand((unsigned) time(NULL));
        seeded = 1;
    }

    /* Longest words first, as they have the fewest places to go. */
    for (i = 0; i < word_count; i++) {
        for (j = i; j > 0 && words[order[j - 1]].count < words[i].count; j--)
            order[j] = order[j - 1];
        order[j] = i;
    }

    for (attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
        int count = 0;

        memset(cells, 0, size * sizeof(Unit));
        memset(dirs, 0, size);
        memset(placements, 0, sizeof(placements));
        for (i = 0; i < word_count; i++) {
            const Word *word = &words[order[i]];
            if (word->count > 0 && place_word(cells, dirs, width, height, word, &placements[order[i]]))
                count++;
        }
        if (count > best_count) {
            best_count = count;
            memcpy(best_cells, cells, size * sizeof(Unit));
            memcpy(best, placements, sizeof(best));
        }
        if (count == word_count)
            break;
    }

    for (row = 0; row < height; row++) {
        if (row > 0)
            buf_char(&grid, ROW_SEP);
        for (col = 0; col < width; col++) {
            Unit cell = best_cells[row * width + col];
            if (col > 0)
                buf_char(&grid, CELL_SEP);
            if (cell.text == NULL) {
                if (pool_count > 0) {
                    cell = pool[rand() % pool_count];
                } else {
                    cell.text = &blank;
                    cell.len = 1;
                }
            }
            buf_add(&grid, cell.text, cell.len);
        }
    }

    /* One row per placed word, in the order the words were given. */
    for (i = 0; i < word_count; i++) {
        if (!best[i].placed)
            continue;
        if (results->len > 0)
            buf_char(results, ROW_SEP);
        for (j = 0; j < words[i].count; j++)
            buf_add(results, words[i].units[j].text, words[i].units[j].len);
        buf_char(results, CELL_SEP);
        buf_char(results, DIR_CHAR[best[i].dir]);
        buf_char(results, CELL_SEP);
        buf_int(results, best[i].row);
        buf_char(results, CELL_SEP);
        buf_int(results, best[i].col);
    }
    if (results->failed)
        grid.failed = 1;

done:
    text = buf_to_string(env, &grid);
    free(grid.data);
    free(cells);
    free(best_cells);
    free(dirs);
    return text;
}

/* Number of words to use: the array's length, at most MAX_WORDS. */
static int word_total(JNIEnv *env, jobjectArray words)
{
    int n = words != NULL ? (*env)->GetArrayLength(env, words) : 0;
    return n < MAX_WORDS ? n : MAX_WORDS;
}

/* Each UTF-16 char of a word is one cell; each letter of `letters` (a code point) is a filler. */
JNIEXPORT jstring JNICALL
Java_com_syrivex_word_search_generator_MainActivity_createPuzzleW(JNIEnv *env, jobject thiz,
        jint width, jint height, jstring letters, jobjectArray words)
{
    int count = word_total(env, words);
    jchar *chars[MAX_WORDS] = { 0 };
    Word list[MAX_WORDS] = { { 0 } };
    jchar *alphabet;
    Unit *pool;
    int alphabet_len, pool_count = 0;
    int i, j;
    jstring text;

    (void) thiz;
    for (i = 0; i < count; i++) {
        jstring word = (*env)->GetObjectArrayElement(env, words, i);
        int len;

        chars[i] = copy_chars(env, word, &len);
        list[i].units = malloc((len + 1) * sizeof(Unit));
        if (chars[i] != NULL && list[i].units != NULL) {
            for (j = 0; j < len; j++) {
                list[i].units[j].text = &chars[i][j];
                list[i].units[j].len = 1;
            }
            list[i].count = len;
        }
        if (word != NULL)
            (*env)->DeleteLocalRef(env, word);
    }

    alphabet = copy_chars(env, letters, &alphabet_len);
    pool = calloc(alphabet_len + 1, sizeof(Unit));
    if (alphabet != NULL && pool != NULL) {
        for (i = 0; i < alphabet_len; i++) {
            int len = 1;
            if (alphabet[i] >= 0xD800 && alphabet[i] <= 0xDBFF && i + 1 < alphabet_len
                    && alphabet[i + 1] >= 0xDC00 && alphabet[i + 1] <= 0xDFFF)
                len = 2;
            pool[pool_count].text = &alphabet[i];
            pool[pool_count].len = len;
            pool_count++;
            i += len - 1;
        }
    }

    text = make_puzzle(env, width, height, list, count, pool, pool_count, &last_results[0]);

    for (i = 0; i < count; i++) {
        free(chars[i]);
        free(list[i].units);
    }
    free(alphabet);
    free(pool);
    return text;
}

/* Each word is its cells' clusters joined by U+2581; each entry of `charsets` is a filler. */
JNIEXPORT jstring JNICALL
Java_com_syrivex_word_search_generator_MainActivity_createPuzzleWI(JNIEnv *env, jobject thiz,
        jint width, jint height, jobjectArray words, jobjectArray charsets)
{
    int count = word_total(env, words);
    int charset_total = charsets != NULL ? (*env)->GetArrayLength(env, charsets) : 0;
    jchar *chars[MAX_WORDS] = { 0 };
    Word list[MAX_WORDS] = { { 0 } };
    jchar **filler_chars = calloc(charset_total + 1, sizeof(jchar *));
    Unit *pool = calloc(charset_total + 1, sizeof(Unit));
    int pool_count = 0;
    int i, j;
    jstring text;

    (void) thiz;
    for (i = 0; i < count; i++) {
        jstring word = (*env)->GetObjectArrayElement(env, words, i);
        int len, start = 0;

        chars[i] = copy_chars(env, word, &len);
        list[i].units = malloc((len + 1) * sizeof(Unit));
        if (chars[i] != NULL && list[i].units != NULL && len > 0) {
            for (j = 0; j <= len; j++) {
                if (j < len && chars[i][j] != CELL_SEP)
                    continue;
                list[i].units[list[i].count].text = &chars[i][start];
                list[i].units[list[i].count].len = j - start;
                list[i].count++;
                start = j + 1;
            }
        }
        if (word != NULL)
            (*env)->DeleteLocalRef(env, word);
    }

    for (i = 0; i < charset_total && filler_chars != NULL && pool != NULL; i++) {
        jstring filler = (*env)->GetObjectArrayElement(env, charsets, i);
        int len;

        filler_chars[i] = copy_chars(env, filler, &len);
        if (filler_chars[i] != NULL && len > 0) {
            pool[pool_count].text = filler_chars[i];
            pool[pool_count].len = len;
            pool_count++;
        }
        if (filler != NULL)
            (*env)->DeleteLocalRef(env, filler);
    }

    text = make_puzzle(env, width, height, list, count, pool, pool_count, &last_results[1]);

    for (i = 0; i < count; i++) {
        free(chars[i]);
        free(list[i].units);
    }
    for (i = 0; i < charset_total && filler_chars != NULL; i++)
        free(filler_chars[i]);
    free(filler_chars);
    free(pool);
    return text;
}

JNIEXPORT jstring JNICALL
Java_com_syrivex_word_search_generator_MainActivity_arrResults(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return buf_to_string(env, &last_results[0]);
}

JNIEXPORT jstring JNICALL
Java_com_syrivex_word_search_generator_MainActivity_arrResultsI(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return buf_to_string(env, &last_results[1]);
}
