/*
 * Stand-in for the printer maker's native library LabelPrinterSDK, which cannot be had: the JNI
 * side of com.ralvedex.sdk.LabelPrinter. It turns each call into the printer's command language
 * (BPLZ speaks ZPL II, BPLA speaks Datamax DPL) and moves the bytes over the port; status and
 * information are asked of the printer and read from its answer.
 *
 * Results: 0 success, -1 bad handle, -2 bad argument, -3 port error, -4 timeout,
 * -5 unreadable file.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stb/stb_image.h>
#include <ctype.h>
#include <dirent.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <termios.h>
#include <unistd.h>

#define OK 0
#define E_HANDLE -1
#define E_ARG -2
#define E_PORT -3
#define E_TIMEOUT -4
#define E_FILE -5

#define USB 3
#define SERIAL 1
#define NET 4
#define BPLZ 2
#define BPLA 6
#define STX "\x02"

#define JNI(name) JNIEXPORT jint JNICALL Java_com_ralvedex_sdk_LabelPrinter_##name

/* TimeoutParams' fields, in milliseconds, by their names there */
enum { WRITE_TIMEOUT, READ_TIMEOUT, WAIT_AFTER_READ, WAIT_AFTER_WRITE };
static const char *TIMEOUT_FIELDS[] = {"write_timeout", "read_timeout", "wait_time_after_read",
                                       "wait_time_after_write"};

typedef struct {
    int fd, lang, timeout[4];
    char *label;   /* the label being built: the drawing commands since the last PrintLabel */
    size_t length;
    int images;    /* BPLA: images stored for the labels, named IMG0, IMG1, ... */
} Printer;

#define PRINTER(h) ((Printer *) (intptr_t) (h))
#define CHECK(p) do { if (!(p)) return E_HANDLE; } while (0)
#define ZPL (p->lang == BPLZ)

static int port_write(Printer *p, const void *data, size_t len)
{
    struct pollfd pfd = {p->fd, POLLOUT, 0};
    for (size_t done = 0; done < len;) {
        int r = poll(&pfd, 1, p->timeout[WRITE_TIMEOUT]);
        if (r == 0)
            return E_TIMEOUT;
        ssize_t n = r < 0 ? -1 : write(p->fd, (const char *) data + done, len - done);
        if (n < 0)
            return E_PORT;
        done += n;
    }
    usleep(p->timeout[WAIT_AFTER_WRITE] * 1000);
    return OK;
}

/* Reads what the printer has sent within read_timeout, at most size bytes; the count, or an error. */
static int port_read(Printer *p, void *data, int size)
{
    struct pollfd pfd = {p->fd, POLLIN, 0};
    int r = poll(&pfd, 1, p->timeout[READ_TIMEOUT]);
    if (r == 0)
        return E_TIMEOUT;
    int n = r < 0 ? -1 : read(p->fd, data, size);
    if (n <= 0)
        return E_PORT;
    usleep(p->timeout[WAIT_AFTER_READ] * 1000);
    return n;
}

/* Sends a query and reads its answer into ans (NUL-terminated) until it holds count of the byte end. */
static int ask(Printer *p, const char *query, char *ans, int size, char end, int count)
{
    int res = port_write(p, query, strlen(query)), len = 0, seen = 0;
    while (res == OK && seen < count) {
        if (len == size - 1)
            return E_PORT;
        int n = port_read(p, ans + len, size - 1 - len);
        if (n < 0)
            return n;
        for (int i = len; i < len + n; i++)
            seen += ans[i] == end;
        len += n;
    }
    ans[len] = 0;
    return res;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static int get_int(JNIEnv *env, jobject obj, const char *name)
{
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

/* ---------------------------------------------------------------- the port */

/* Lists the lp* entries of LABELPRINTER_USB_DIR (default /dev/usb), full paths joined by '@'. */
JNI(DiscoverPrinter)(JNIEnv *env, jclass cls, jint type, jobjectArray result, jint buff)
{
    if (type != USB || !result)
        return E_ARG;
    const char *dir = getenv("LABELPRINTER_USB_DIR") ? getenv("LABELPRINTER_USB_DIR") : "/dev/usb";
    DIR *d = opendir(dir);
    if (!d)
        return E_PORT;
    char list[4096] = "";
    for (struct dirent *e; (e = readdir(d));)
        if (!strncmp(e->d_name, "lp", 2))
            snprintf(list + strlen(list), sizeof list - strlen(list), "%s%s/%s", *list ? "@" : "", dir, e->d_name);
    closedir(d);
    if (!*list)
        return E_PORT;
    (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, list));
    return OK;
}

static int open_serial(const char *conn)
{
    static const struct { int baud; speed_t speed; } SPEEDS[] = {
        {9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}};
    char device[1024];
    const char *bar = strrchr(conn, '|');
    int baud = bar ? atoi(bar + 1) : 0;
    speed_t speed = 0;
    for (size_t i = 0; i < sizeof SPEEDS / sizeof *SPEEDS; i++)
        if (SPEEDS[i].baud == baud)
            speed = SPEEDS[i].speed;
    if (!speed || bar - conn >= (int) sizeof device)
        return E_ARG;
    snprintf(device, sizeof device, "%.*s", (int) (bar - conn), conn);
    int fd = open(device, O_RDWR | O_NOCTTY);
    struct termios t;
    if (fd < 0 || tcgetattr(fd, &t) < 0) {
        if (fd >= 0)
            close(fd);
        return E_PORT;
    }
    cfmakeraw(&t);
    cfsetspeed(&t, speed);
    tcsetattr(fd, TCSANOW, &t);
    return fd;
}

static int open_net(const char *host)
{
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai;
    if (getaddrinfo(host, "9100", &hints, &ai))
        return E_PORT;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
        close(fd);
        fd = E_PORT;
    }
    freeaddrinfo(ai);
    return fd < 0 ? E_PORT : fd;
}

/* Port types 3 USB (the device's path), 1 Serial ("device|baud"), 4 NET (TCP 9100); languages
 * 2 BPLZ, 6 BPLA. */
JNI(ConnectPrinter)(JNIEnv *env, jclass cls, jint type, jstring conn, jint language, jlongArray obj)
{
    if (!conn || !obj || (language != BPLZ && language != BPLA) || (type != USB && type != SERIAL && type != NET))
        return E_ARG;
    const char *s = (*env)->GetStringUTFChars(env, conn, NULL);
    int fd = type == USB ? open(s, O_RDWR | O_NOCTTY) : type == SERIAL ? open_serial(s) : open_net(s);
    (*env)->ReleaseStringUTFChars(env, conn, s);
    if (fd < 0)
        return fd == E_ARG ? E_ARG : E_PORT;
    Printer *p = calloc(1, sizeof *p);
    *p = (Printer) {.fd = fd, .lang = language, .timeout = {3000, 3000, 0, 0}};
    jlong handle = (jlong) (intptr_t) p;
    (*env)->SetLongArrayRegion(env, obj, 0, 1, &handle);
    return OK;
}

JNI(DisconnectPrinter)(JNIEnv *env, jclass cls, jlong h)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    close(p->fd);
    free(p->label);
    free(p);
    return OK;
}

JNI(WritePort)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint len)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    if (!data || len < 0 || len > (*env)->GetArrayLength(env, data))
        return E_ARG;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int res = port_write(p, bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return res;
}

/* Reads at most len[0] bytes (the array's size where len[0] is not in 1..size); len[0] becomes the count. */
JNI(ReadPort)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jintArray len)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    if (!data || !len || (*env)->GetArrayLength(env, len) < 1)
        return E_ARG;
    jint size = (*env)->GetArrayLength(env, data), want;
    (*env)->GetIntArrayRegion(env, len, 0, 1, &want);
    if (want < 1 || want > size)
        want = size;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int n = port_read(p, bytes, want);
    jint got = n < 0 ? 0 : n;
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
    (*env)->SetIntArrayRegion(env, len, 0, 1, &got);
    return n < 0 ? n : OK;
}

JNI(SetPortTimeout)(JNIEnv *env, jclass cls, jlong h, jobject params)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    if (!params)
        return E_ARG;
    for (int i = 0; i < 4; i++)
        p->timeout[i] = get_int(env, params, TIMEOUT_FIELDS[i]);
    return OK;
}

JNI(GetPortTimeout)(JNIEnv *env, jclass cls, jlong h, jobject params)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    if (!params)
        return E_ARG;
    for (int i = 0; i < 4; i++)
        set_int(env, params, TIMEOUT_FIELDS[i], p->timeout[i]);
    return OK;
}

/* ---------------------------------------------------------------- status and information */

/* BPLZ: ~HS answers three host status strings, whose comma-separated fields are numbered here in
 * one run: 1 paper out, 2 paused, 4 formats in the buffer, 11 head over temperature, 14 head up,
 * 15 ribbon out, 20 labels remaining. BPLA: <SOH>A answers eight Y/N flags "abcdefgh": a busy,
 * b paper out, c ribbon out, d printing a batch, e busy printing, f paused, g label presented;
 * it has none for the head, which stays 0. */
JNI(GetPrinterStatus)(JNIEnv *env, jclass cls, jlong h, jobject status)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    if (!status)
        return E_ARG;
    char ans[512];
    int paper, paused, head = 0, ribbon, hot = 0, busy;
    if (p->lang == BPLZ) {
        int res = ask(p, "~HS", ans, sizeof ans, '\x03', 3), f[32] = {0}, n = 0;
        if (res)
            return res;
        for (char *t = strtok(ans, ",\x02\x03\r\n"); t && n < 32; t = strtok(NULL, ",\x02\x03\r\n"))
            f[n++] = atoi(t);
        if (n < 21)
            return E_PORT;
        paper = f[1], paused = f[2], hot = f[11], head = f[14], ribbon = f[15], busy = f[4] || f[20];
    } else {
        int res = ask(p, "\x01" "A", ans, sizeof ans, '\r', 1);
        if (res)
            return res;
        if (strlen(ans) < 8)
            return E_PORT;
        paper = ans[1] == 'Y', ribbon = ans[2] == 'Y', paused = ans[5] == 'Y';
        busy = ans[0] == 'Y' || ans[3] == 'Y' || ans[4] == 'Y';
    }
    set_int(env, status, "is_paper_out", paper);
    set_int(env, status, "is_paused", paused);
    set_int(env, status, "is_head_opened", head);
    set_int(env, status, "is_ribbon_out", ribbon);
    set_int(env, status, "is_head_too_hot", hot);
    set_int(env, status, "is_printer_busy", busy);
    set_int(env, status, "is_ready_to_print", !(paper || paused || head || ribbon || hot));
    return OK;
}

/* cmd 1 name, 2 serial number, 3 head date, 4 main board date, 5 factory date: the printer's
 * quoted answer to ! U1 getvar, copied into info (NUL-terminated where it has room). */
JNI(GetPrinterInfo)(JNIEnv *env, jclass cls, jlong h, jint cmd, jbyteArray info)
{
    static const char *KEYS[] = {"device.friendly_name", "device.unique_id", "head.date", "device.board_date",
                                 "device.manufacture_date"};
    Printer *p = PRINTER(h);
    CHECK(p);
    if (cmd < 1 || cmd > 5 || !info)
        return E_ARG;
    char query[64], ans[512];
    snprintf(query, sizeof query, "! U1 getvar \"%s\"\r\n", KEYS[cmd - 1]);
    int res = ask(p, query, ans, sizeof ans, '"', 2);
    if (res)
        return res;
    char *value = strchr(ans, '"') + 1;
    int len = strchr(value, '"') - value + 1, size = (*env)->GetArrayLength(env, info);
    value[len - 1] = 0;
    (*env)->SetByteArrayRegion(env, info, 0, len < size ? len : size, (jbyte *) value);
    return OK;
}

/* ---------------------------------------------------------------- commands */

/* Formats a command: sent at once, or added to the label being built. */
static int emit(Printer *p, int now, const char *format, ...)
{
    char *cmd;
    va_list ap;
    va_start(ap, format);
    int n = vasprintf(&cmd, format, ap);
    va_end(ap);
    if (n < 0)
        return E_ARG;
    int res = OK;
    if (now)
        res = port_write(p, cmd, n);
    else {
        p->label = realloc(p->label, p->length + n + 1);
        memcpy(p->label + p->length, cmd, n + 1);
        p->length += n;
    }
    free(cmd);
    return res;
}

/* A copy of a Java string's UTF-8, or NULL; free() it. */
static char *str(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* A DPL width or height multiplier: one character, 0-9 then A-Z. */
static char mul(int n)
{
    return "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"[n < 0 ? 0 : n > 35 ? 35 : n];
}

#define SET(name, zpl, dpl, value) \
    JNI(name)(JNIEnv *env, jclass cls, jlong h, jint a) \
    { \
        Printer *p = PRINTER(h); \
        CHECK(p); \
        return emit(p, 1, ZPL ? zpl : dpl, value); \
    }

/* Settings are sent at once; where a language has no command for one, its configuration command. */
SET(SetPrintSpeed, "^XA^PR%d^XZ", STX "KcPS%d\r", a)
SET(SetPrintDensity, "~SD%02d", STX "KcHE%02d\r", a * 2)     /* density 0-15: darkness 0-30 */
SET(SetTearOffset, "~TA%03d", STX "Kf%04d\r", a)
SET(SetPrintMethod, "! U1 setvar \"print.method\" \"%d\"\r\n", STX "KcPM%d\r", a) /* 1 direct, 2 buffered */
SET(SetPrintDirection, "^XA^PO%c^XZ", STX "KcPO%c\r", a ? 'I' : 'N') /* 1 upside down */
SET(SetPaperMode, "^XA^MN%c^XZ", STX "KcST%c\r", a == 2 ? (ZPL ? 'N' : 'C') : (ZPL ? 'Y' : 'G')) /* 2 continuous */

#define SET2(name, zpl, dpl, a, b) \
    JNI(name)(JNIEnv *env, jclass cls, jlong h, jint a, jint b) \
    { \
        Printer *p = PRINTER(h); \
        CHECK(p); \
        return emit(p, 1, ZPL ? zpl : dpl, a, b); \
    }

SET2(SetLabelOffset, "^XA^LS%d^LT%d^XZ", STX "KcCO%04d\r" STX "KcRO%04d\r", x, y) /* as LabelPrinter passes them */
SET2(SetColumn, "! U1 setvar \"media.columns\" \"%d,%d\"\r\n", STX "KcCN%d\r" STX "KcCG%04d\r", column, distance)
SET2(SetLabelSize, "^XA^PW%d^LL%d^XZ", STX "KcLW%04d\r" STX "M%04d\r", width, height)

/* mode 0 direct thermal, 1 thermal transfer; the preset temperature has no command of its own here. */
JNI(SetPrintMode)(JNIEnv *env, jclass cls, jlong h, jint mode, jint temperature)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    return emit(p, 1, ZPL ? "^XA^MT%c^XZ" : STX "KcMT%c\r", mode ? 'T' : 'D');
}

JNI(SetEnglishFontName)(JNIEnv *env, jclass cls, jlong h, jstring font, jint codepage)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    char *name = str(env, font);
    int res = !name ? E_ARG : emit(p, 1, ZPL ? "^XA^CF%s^CI%d^XZ" : STX "KcFN%s\r" STX "KcCP%d\r", name, codepage);
    free(name);
    return res;
}

#define ACTION(name, zpl, dpl) \
    JNI(name)(JNIEnv *env, jclass cls, jlong h) \
    { \
        Printer *p = PRINTER(h); \
        CHECK(p); \
        return emit(p, 1, ZPL ? zpl : dpl); \
    }

ACTION(FeedLabel, "~PH", STX "F")
ACTION(CalibrateLabel, "~JC", STX "KcAC\r")
ACTION(PrintSelfCheckingPage, "~WC", STX "Z")

/* Sends the label being built, quantity times with copycount copies each, and starts a new one. */
JNI(PrintLabel)(JNIEnv *env, jclass cls, jlong h, jint quantity, jint copycount)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    int res = emit(p, 1, ZPL ? "^XA^CI28\n%s^PQ%d,0,%d,N^XZ\n" : STX "L\rD11\r%sQ%04d\r^%02d\rE\r",
                   p->label ? p->label : "", quantity, copycount);
    free(p->label);
    p->label = NULL;
    p->length = 0;
    return res;
}

/* ---------------------------------------------------------------- drawing: into the label */

/* A text field; bold strikes it again one dot to the right. font is the ZPL ^A command, or the
 * head of the DPL record (rotation, font, multipliers, size) with sizes after its position. */
static int text(Printer *p, int x, int y, int bold, const char *font, const char *sizes, const char *data)
{
    int res = OK;
    for (int i = 0; i <= (bold != 0) && res == OK; i++)
        res = ZPL ? emit(p, 0, "^FO%d,%d%s^FD%s^FS\n", x + i, y, font, data)
                  : emit(p, 0, "%s%04d%04d%s%s\r", font, y, x + i, sizes, data);
    return res;
}

JNI(PrintText)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jstring name, jstring data, jint high,
               jint width, jint bold, jint angle)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    char *font = str(env, name), *value = str(env, data), head[64];
    int res = E_ARG;
    if (font && value && angle >= 0 && angle <= 3) {
        if (ZPL)
            snprintf(head, sizeof head, "^A%.1s%c,%d,%d", font, "NRIB"[angle], high, width);
        else
            snprintf(head, sizeof head, "%c%.1s%c%c000", '1' + angle, font, mul(width), mul(high));
        res = text(p, x, y, bold, head, "", value);
    }
    free(font);
    free(value);
    return res;
}

JNI(PrintTrueTypeText)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jstring font_name, jint high,
                       jint width, jstring data, jint angle, jint style)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    char *font = str(env, font_name), *value = str(env, data), head[128], sizes[16];
    int res = E_ARG;
    if (font && value && angle >= 0 && angle <= 3) {
        if (ZPL)
            snprintf(head, sizeof head, "^A@%c,%d,%d,%s", "NRIB"[angle], high, width, font);
        else
            snprintf(head, sizeof head, "%c911%-3.3s", '1' + angle, font);
        snprintf(sizes, sizeof sizes, "P%03dP%03d", high, width);
        res = text(p, x, y, style, head, sizes, value);
    }
    free(font);
    free(value);
    return res;
}

/* Types 0x41-0x49 as documented, and 1, which the demo passes, as CODE128. ZPL takes rotation,
 * height and human readable (Y/N); DPL's letter is upper case with human readable, lower without. */
static const struct { int type; const char *zpl; char dpl; } BARCODES[] = {
    {0x41, "^BU%c,%d,%c,N,Y", 'B'}, {0x42, "^B9%c,%d,%c,N,Y", 'C'}, {0x43, "^BE%c,%d,%c,N", 'F'},
    {0x44, "^B8%c,%d,%c,N", 'G'}, {0x45, "^B3%c,N,%d,%c,N", 'A'}, {0x46, "^B2%c,%d,%c,N,N", 'D'},
    {0x47, "^BK%c,N,%d,%c,N,A,A", 'I'}, {0x48, "^BA%c,%d,%c,N,N", 'O'}, {0x49, "^BC%c,%d,%c,N,N", 'E'},
    {1, "^BC%c,%d,%c,N,N", 'E'}};

/* barwidth is the narrow bar's width and ratio the wide bar's, in dots. */
JNI(PrintBarcode1D)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jint type, jint angle, jstring data,
                    jint height, jint human, jint barwidth, jint ratio)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    int i = 0, n = sizeof BARCODES / sizeof *BARCODES;
    while (i < n && BARCODES[i].type != type)
        i++;
    char *value = str(env, data), code[64];
    int res = E_ARG;
    if (i < n && value && angle >= 0 && angle <= 3) {
        int tenths = barwidth > 0 ? ratio * 10 / barwidth : 0;
        snprintf(code, sizeof code, BARCODES[i].zpl, "NRIB"[angle], height, human ? 'Y' : 'N');
        res = ZPL ? emit(p, 0, "^FO%d,%d^BY%d,%d.%d,%d%s^FD%s^FS\n", x, y, barwidth, tenths / 10, tenths % 10,
                         height, code, value)
                  : emit(p, 0, "%c%c%c%c%03d%04d%04d%s\r", '1' + angle,
                         human ? BARCODES[i].dpl : tolower(BARCODES[i].dpl), mul(ratio), mul(barwidth), height, y, x,
                         value);
    }
    free(value);
    return res;
}

JNI(PrintRectangle)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jint width, jint height, jint thickness)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    return ZPL ? emit(p, 0, "^FO%d,%d^GB%d,%d,%d^FS\n", x, y, width, height, thickness)
               : emit(p, 0, "1X11000%04d%04db%04d%04d%04d%04d\r", y, x, width, height, thickness, thickness);
}

/* From (x, y) to (x_end, y_end): the SDK's lines are horizontal or vertical. */
JNI(PrintLine)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jint x_end, jint y_end, jint thickness)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    int left = x < x_end ? x : x_end, top = y < y_end ? y : y_end;
    int width = abs(x_end - x) > thickness ? abs(x_end - x) : thickness;
    int height = abs(y_end - y) > thickness ? abs(y_end - y) : thickness;
    return ZPL ? emit(p, 0, "^FO%d,%d^GB%d,%d,%d^FS\n", left, top, width, height, thickness)
               : emit(p, 0, "1X11000%04d%04dl%04d%04d\r", top, left, width, height);
}

JNI(PrintBarcodePDF417)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jint ratio, jstring data, jint columns,
                        jint rows, jint width, jint height, jint angle)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    char *value = str(env, data);
    int res = E_ARG;
    if (value && angle >= 0 && angle <= 3)
        res = ZPL ? emit(p, 0, "^FO%d,%d^BY%d^B7%c,%d,0,%d,%d,N^FD%s^FS\n", x, y, width, "NRIB"[angle], height,
                         columns, rows, value)
                  : emit(p, 0, "%cz%c%c000%04d%04dF0%02d%02d%02d%s\r", '1' + angle, mul(width), mul(height), y, x,
                         ratio, rows, columns, value);
    free(value);
    return res;
}

JNI(PrintBarcodeQR)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jint angle, jstring data, jchar ecc,
                    jint cellw, jint ratio)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    char *value = str(env, data);
    int res = E_ARG;
    if (value && angle >= 0 && angle <= 3)
        res = ZPL ? emit(p, 0, "^FO%d,%d^BQN,2,%d^FD%cA,%s^FS\n", x, y, cellw, ecc, value)
                  : emit(p, 0, "%cW1D%c%c000%04d%04d2%cA,%s\r", '1' + angle, mul(cellw), mul(cellw), y, x, ecc, value);
    free(value);
    return res;
}

/* ---------------------------------------------------------------- images */

typedef struct {
    int width, height, rowbytes;
    unsigned char *bits; /* rows top down, 1 = a dark pixel, which prints */
} Image;

/* Decodes an image file (BMP, JPG, PNG, ...) into black and white. */
static int load(JNIEnv *env, jstring filename, Image *img)
{
    char *file = str(env, filename);
    int channels;
    unsigned char *grey = file ? stbi_load(file, &img->width, &img->height, &channels, 1) : NULL;
    free(file);
    if (!grey)
        return filename ? E_FILE : E_ARG;
    img->rowbytes = (img->width + 7) / 8;
    img->bits = calloc(img->rowbytes, img->height);
    for (int y = 0; y < img->height; y++)
        for (int x = 0; x < img->width; x++)
            if (grey[y * img->width + x] < 128)
                img->bits[y * img->rowbytes + x / 8] |= 0x80 >> x % 8;
    stbi_image_free(grey);
    return OK;
}

/* ZPL's graphic field data: the bits in hexadecimal, row after row. */
static char *hex(const Image *img)
{
    int total = img->rowbytes * img->height;
    char *s = malloc(2 * total + 1);
    for (int i = 0; i < total; i++)
        sprintf(s + 2 * i, "%02X", img->bits[i]);
    s[2 * total] = 0;
    return s;
}

static void le(unsigned char *at, unsigned value, int bytes)
{
    for (int i = 0; i < bytes; i++)
        at[i] = value >> 8 * i;
}

/* DPL: stores the image on the printer's module under name, as a black-and-white BMP. */
static int download_dpl(Printer *p, char module, const char *name, const Image *img)
{
    int row = (img->rowbytes + 3) / 4 * 4, size = 62 + row * img->height;
    unsigned char *bmp = calloc(size, 1);
    memcpy(bmp, "BM", 2);
    le(bmp + 2, size, 4);
    le(bmp + 10, 62, 4);
    le(bmp + 14, 40, 4);
    le(bmp + 18, img->width, 4);
    le(bmp + 22, img->height, 4);
    le(bmp + 26, 1, 2);
    le(bmp + 28, 1, 2);
    le(bmp + 34, row * img->height, 4);
    le(bmp + 46, 2, 4);
    le(bmp + 54, 0xFFFFFF, 4); /* colour 0 white, colour 1 black */
    for (int y = 0; y < img->height; y++) /* BMP rows go bottom up */
        memcpy(bmp + 62 + (img->height - 1 - y) * row, img->bits + y * img->rowbytes, img->rowbytes);
    int res = emit(p, 1, STX "I%cB%s\r", module, name);
    if (res == OK)
        res = port_write(p, bmp, size);
    free(bmp);
    return res;
}

/* DPL's module and name for a stored image named like "A:TEST1.BMP" (module D when none is given). */
static char dpl_name(const char *stored, char name[17])
{
    int has_module = stored[0] && stored[1] == ':';
    sscanf(stored + 2 * has_module, "%16[^.]", name);
    return has_module ? stored[0] : 'D';
}

JNI(PrintImageFile)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jstring filename)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    Image img;
    int res = load(env, filename, &img);
    if (res)
        return res;
    if (ZPL) {
        char *data = hex(&img);
        int total = img.rowbytes * img.height;
        res = emit(p, 0, "^FO%d,%d^GFA,%d,%d,%d,%s^FS\n", x, y, total, total, img.rowbytes, data);
        free(data);
    } else {
        char name[17];
        snprintf(name, sizeof name, "IMG%d", p->images++);
        res = download_dpl(p, 'D', name, &img);
        if (res == OK)
            res = emit(p, 0, "1Y11000%04d%04d%s\r", y, x, name);
    }
    free(img.bits);
    return res;
}

/* Stores the image file filename on the printer under the name imagename (as the demo passes them);
 * the graphic has the image's own size. */
JNI(DownloadImage)(JNIEnv *env, jclass cls, jlong h, jstring filename, jstring imagename, jint width, jint length)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    char *stored = str(env, imagename), name[17] = "";
    Image img;
    int res = stored ? load(env, filename, &img) : E_ARG;
    if (res == OK) {
        if (ZPL) {
            char *data = hex(&img);
            res = emit(p, 1, "~DG%s,%d,%d,%s\n", stored, img.rowbytes * img.height, img.rowbytes, data);
            free(data);
        } else {
            char module = dpl_name(stored, name);
            res = download_dpl(p, module, name, &img);
        }
        free(img.bits);
    }
    free(stored);
    return res;
}

JNI(PrintStoredImage)(JNIEnv *env, jclass cls, jlong h, jint x, jint y, jstring filename)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    char *stored = str(env, filename), name[17] = "";
    int res = E_ARG;
    if (stored && ZPL)
        res = emit(p, 0, "^FO%d,%d^XG%s,1,1^FS\n", x, y, stored);
    else if (stored) {
        dpl_name(stored, name);
        res = emit(p, 0, "1Y11000%04d%04d%s\r", y, x, name);
    }
    free(stored);
    return res;
}
