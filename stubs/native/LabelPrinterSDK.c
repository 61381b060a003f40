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

#define JNI(name) JNIEXPORT jint JNICALL Java_com_ralvedex_sdk_LabelPrinter_##name

/* TimeoutParams' fields, in milliseconds, by their names there */
enum { WRITE_TIMEOUT, READ_TIMEOUT, WAIT_AFTER_READ, WAIT_AFTER_WRITE };
static const char *TIMEOUT_FIELDS[] = {"write_timeout", "read_timeout", "wait_time_after_read",
                                       "wait_time_after_write"};

typedef struct {
    int fd, lang, timeout[4];
} Printer;

#define PRINTER(h) ((Printer *) (intptr_t) (h))
#define CHECK(p) do { if (!(p)) return E_HANDLE; } while (0)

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

/* Port types 3 USB (the device's path), 1 Serial ("device|baud"), 4 NET (TCP 9100); param is the
 * language: 2 BPLZ, 6 BPLA. */
JNI(ConnectPrinter)(JNIEnv *env, jclass cls, jint type, jstring conn, jint param, jlongArray obj)
{
    if (!conn || !obj || (param != BPLZ && param != BPLA) || (type != USB && type != SERIAL && type != NET))
        return E_ARG;
    const char *s = (*env)->GetStringUTFChars(env, conn, NULL);
    int fd = type == USB ? open(s, O_RDWR | O_NOCTTY) : type == SERIAL ? open_serial(s) : open_net(s);
    (*env)->ReleaseStringUTFChars(env, conn, s);
    if (fd < 0)
        return fd == E_ARG ? E_ARG : E_PORT;
    Printer *p = calloc(1, sizeof *p);
    *p = (Printer) {fd, param, {3000, 3000, 0, 0}};
    jlong handle = (jlong) (intptr_t) p;
    (*env)->SetLongArrayRegion(env, obj, 0, 1, &handle);
    return OK;
}

JNI(DisconnectPrinter)(JNIEnv *env, jclass cls, jlong h)
{
    Printer *p = PRINTER(h);
    CHECK(p);
    close(p->fd);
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
