package com.ralvedex.sdk;

public class LabelPrinter {

    /**
     * 载入动态库
     * @param libName 动态库名
     */
    public static void LoadLibrary(String libName){
        try{
            System.loadLibrary(libName);
        }catch (UnsatisfiedLinkError error){
            // If the library is not found on java.library.path, it falls back to an absolute file
            // next to the jar. An UnsatisfiedLinkError from this second attempt is not caught and
            // reaches the caller.
            System.load(new JarTool().getLibraryNamePath(libName));
        }

    }

    /**
     * A handle of 0 means not connected. It is set only by a successful ConnectPrinter and reset
     * to 0 by Disconnect whether or not the native call succeeds.
     */
    private long handle = 0;
    /**
     * This holds the last nonzero native result. Most wrappers leave it unchanged on success, so
     * it can still hold an earlier failure. ConnectPrinter and GetPortTimeout also overwrite it
     * with 0.
     */
    public int errorNo = 0;

    /**
     * 搜索打印机
     *
     * @param transtype 连接类型
     * @return 打印机列表，失败返回null
     */
    public String[] DiscoverPrinter(int transtype) {
        // The native call fills slot 0 with all printers joined by '@'. For example "p1@p2"
        // becomes {"p1", "p2"}.
        String[] str = new String[1];
        int res = DiscoverPrinter(transtype, str, 0);
        if (res == 0) {
            // If the native side leaves slot 0 null while returning 0, this split throws a
            // NullPointerException.
            return str[0].split("@");
        }
        this.errorNo = res;
        return null;

    }

    /**
     * The native GetPortTimeout and SetPortTimeout read and write these fields directly, so their
     * names and int types must stay as they are.
     */
    public class TimeoutParams {
        public int write_timeout;
        public int read_timeout;
        public int wait_time_after_read;
        public int wait_time_after_write;
    }

    /**
     * The native GetPrinterStatus fills these fields by name. The flags are valid only when it
     * returns 0.
     */
    public class PrinterStatus {
        public int is_ready_to_print; //就绪可打印: 1
        public int is_ribbon_out;    //碳带为空: 1，非空: 0
        public int is_head_opened;   //打印头打开: 1，关闭: 0
        public int is_paper_out;     //缺纸: 1，非空: 0
        public int is_printer_busy;  //打印机忙: 1
        public int is_paused;        //暂停打印: 1
        public int is_head_too_hot;  //打印头过热: 1
    }

    /**
     * 连接打印机
     *
     * @param transtype 连接类型
     * @param device    打印机设备名称或打印机路径
     * @param language  打印指令：2 BPLZ，6 BPLA
     * @return 0:成功 非0:失败
     */
    public int ConnectPrinter(int transtype, String device, int language) {
        long dev[]=new long[1];
        // The native call reports the connection handle through the one-element array, because a
        // Java long cannot be passed back by reference.
        int res= this.ConnectPrinter(transtype, device, language, dev);
        this.errorNo=res;
        if (res==0){
            System.out.println("dev  "+dev[0]);
            // The handle is replaced only on success, so a failed reconnect keeps any earlier
            // handle.
            this.handle=dev[0];
        }
        System.out.println("ConnectPrinter  "+res+" handle "+this.handle);

        return res;
    }

    /**
     * 断开连接打印机
     *
     * @return 0:成功 非0:失败
     */
    public int Disconnect() {
        int res = this.DisconnectPrinter(this.handle);
        if (res != 0) {
            this.errorNo = res;
        }
        this.handle = 0;
        return res;
    }

    /**
     * 获取打印机状态
     *
     * @return 打印机状态，失败返回null
     */
    public PrinterStatus GetStatus() {
        // An instance of this inner class is created here because the native method has no outer
        // instance from which to construct one.
        PrinterStatus printerStatus = new PrinterStatus();
        int res = this.GetPrinterStatus(this.handle, printerStatus);
        if (res != 0) {
            this.errorNo = res;
            return null;
        }
        return printerStatus;
    }

    /**
     * 写入打印机
     *
     * @param data 写入数据
     * @param len  数据长度
     * @return 0:成功 非0：失败
     */
    public int WritePort(byte[] data, int len) {
        int res = this.WritePort(this.handle, data, len);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 读取打印机数据
     *
     * @param data 读取内容
     * @param len  读取长度
     * @return 0:成功 非0：失败
     */
    public int ReadPort(byte[] data, int[] len) {
        // On return, len[0] carries the length passed to and from the native side, so the array
        // must hold at least one element.
        int res = this.ReadPort(this.handle, data, len);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印机超时时间
     *
     * @param para 超时参数
     * @return 0:成功 非0：失败
     */
    public int SetPortTimeout(TimeoutParams para) {
        int res = this.SetPortTimeout(this.handle, para);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 获取打印机超时时间
     *
     * @return 超时参数，失败返回null
     */
    public TimeoutParams GetPortTimeout() {
        TimeoutParams time = new TimeoutParams();
        int res = this.GetPortTimeout(this.handle, time);
        this.errorNo=res;
        if (res!=0){
            return null;
        }
        return time;
    }

    /**
     * 获取打印机信息
     *
     * @param cmd   0x1: 打印机名称
     *              0x2: 打印机序列号
     *              0x3：打印机头日期
     *              0x4：主板日期
     *              0x5: 出厂日期
     * @param info  查询结果
     * @return 0:成功 非0:失败
     */
    public int GetPrinterInfo(int cmd, byte[] info) {
        int res = this.GetPrinterInfo(this.handle, cmd, info);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印速度
     *
     * @param speed 速度，单位： 寸/秒
     * @return 0:成功 非0:失败
     */
    public int SetPrintSpeed(int speed) {
        int res = this.SetPrintSpeed(this.handle, speed);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印密度
     *
     * @param density 打印密度，范围 0-15
     * @return 0:成功 非0:失败
     */
    public int SetPrintDensity(int density) {
        int res = this.SetPrintDensity(this.handle, density);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置出纸位置
     *
     * @param pos 待机状态下出纸位置
     * @return 0:成功 非0:失败
     */
    public int SetTearOffset(int pos) {
        int res = this.SetTearOffset(this.handle, pos);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印模式
     *
     * @param mode 0: 热敏(默认)， 1：热转印
     * @param temp 预设置模式
     * @return 0:成功 非0:失败
     */
    public int SetPrintMode(int mode, int temp) {
        int res = this.SetPrintMode(this.handle, mode, temp);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印方式
     *
     * @param method 1：直接打印（默认） 2: 缓存打印
     * @return 0：成功 非0:失败
     */
    public int SetPrintMethod(int method) {
        int res = this.SetPrintMethod(this.handle, method);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置标签偏移
     *
     * @param x 横向偏移像素
     * @param y 纵向偏移像素
     * @return 0: 成功 非0: 失败
     */
    public int SetLabelOffset(int x, int y) {
        int res = this.SetLabelOffset(this.handle, x, y);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印方向
     *
     * @param direction 0: 默认方向 1: 逆置打印
     * @return 0: 成功 非0:失败
     */
    public int SetPrintDirection(int direction) {
        int res = this.SetPrintDirection(this.handle, direction);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印介质
     *
     * @param mediatype ,1：标签（默认） 2：连续纸
     * @return 0：成功 非0：失败
     */
    public int SetPaperMode(int mediatype) {
        int res = this.SetPaperMode(this.handle, mediatype);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置打印列数
     *
     * @param num   2~4列
     * @param space 每列的间隙
     * @return 0：成功 非0：失败
     */
    public int SetColumn(int num, int space) {
        int res = this.SetColumn(this.handle, num, space);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置标签幅面
     *
     * @param width  标签宽度像素，默认：104mm
     * @param height 标签高度像素，默认：76mm
     * @return 0：成功 非0：失败
     */
    public int SetLabelSize(int width, int height) {
        int res = this.SetLabelSize(this.handle, width, height);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }


    /**
     * 打印文本
     *
     * @param x        X轴位置（point）
     * @param y        Y轴位置（point）
     * @param fontname 英文字体名字
     * @param text     打印内容
     * @param height   英文高度(point)
     * @param width    英文宽度(point)
     * @param isbold   是否加粗，1:粗体 0: 常规
     * @param angle    旋转角度，0：0度，1：90度，2：180度，3：270度
     * @return 0：成功 非0：失败
     */
    public int PrintText(int x, int y, String fontname, String text, int height, int width, int isbold, int angle) {
        int res = this.PrintText(this.handle, x, y, fontname, text, height, width, isbold, angle);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }


    /**
     * 打印文本
     *
     * @param x        X轴位置（point）
     * @param y        Y轴位置（point）
     * @param fontname TrueType字体名称,如"宋体"
     * @param height   英文高度(point)
     * @param width    英文宽度(point)
     * @param text     打印内容
     * @param angle    旋转角度，0：0度，1：90度，2：180度，3：270度
     * @param isbold   是否加粗，1:粗体 0: 常规
     * @return 0：成功 非0：失败
     */
    public int PrintTrueTypeText(int x, int y, String fontname, int height, int width, String text, int angle, int isbold) {
        // The last argument is named font_style on the native side.
        int res = this.PrintTrueTypeText(this.handle, x, y, fontname, height, width, text, angle, isbold);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印一维码
     *
     * @param x          X轴位置（point）
     * @param y          Y轴位置（point）
     * @param barcodetype 条码类型，  0x41:UPC-A                    0x42：UPC-E
     *                   0x43：JAN13(EAN13)            0x44：JAN8(EAN8)
     *                   0x45：CODE39(39码)            0x46：ITF                     0x47：CODABAR               0x48：CODE93                  0X49：CODE128
     * @param angle      旋转角度，  0：0度，1：90度，2：180度，3：270度
     * @param text       条码信息
     * @param barheight  条码高度
     * @param humanfont  可视字体
     * @param width      条码窄元素宽度
     * @param ratio      窄比
     * @return 0：成功 非0：失败
     */
    public int PrintBarcode1D(int x, int y, int barcodetype, int angle, String text, int barheight, int humanfont, int width, int ratio) {
        int res = this.PrintBarcode1D(this.handle, x, y, barcodetype, angle, text, barheight, humanfont, width, ratio);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印图片
     *
     * @param x        X轴位置（point）
     * @param y        Y轴位置（point）
     * @param filename 图片名称，支持BIN,PCX,BMP,JPG,TIF
     * @return 0：成功 非0：失败
     */
    public int PrintImageFile(int x, int y, String filename) {
        int res = this.PrintImageFile(this.handle, x, y, filename);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印矩形
     *
     * @param x     X轴位置（point）
     * @param y     Y轴位置（point）
     * @param width 矩形宽度（point）
     * @return 0：成功  非0：失败
     */
    public int PrintRectangle(int x, int y, int width, int height, int thickness) {
        int res = this.PrintRectangle(this.handle, x, y, width, height, thickness);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印线
     *
     * @param x         X轴位置（point）
     * @param y         Y轴位置（point）
     * @param x_end     终点X轴位置（point）
     * @param y_end     终点Y轴位置（point）
     * @param thickness 线宽
     * @return 0：成功  非0：失败
     */
    public int PrintLine(int x, int y, int x_end, int y_end, int thickness) {
        int res = this.PrintLine(this.handle, x, y, x_end, y_end, thickness);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印PDF417码
     *
     * @param x       X坐标位置(point)
     * @param y       Y坐标位置(point)
     * @param ratio   窄比
     * @param text    PDF里面的内容内容
     * @param col_num 内容列数
     * @param row_num PDF行数可设置条码的密集度与大小
     * @param width   PDF码的宽带
     * @param height  PDF码的高度
     * @param angle   旋转角度，  0：0度，1：90度，2：180度，3：270度
     * @return 0：成功 非0：失败
     */
    public int PrintBarcodePDF417(int x, int y, int ratio, String text, int col_num, int row_num, int width, int height, int angle) {
        int res = this.PrintBarcodePDF417(
                this.handle, x, y, ratio, text,
                col_num, row_num, width,
                height, angle);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印 QR 码
     *
     * @param x        X坐标位置(point)
     * @param y        Y坐标位置(point)
     * @param angle    度，  0：0度，1：90度，2：180度，3：270度
     * @param text     QR 码存储的文本
     * @param ecc      纠错等级
     * @param cellw    矩阵单元宽度
     * @param ratio    窄比
     * @return 0：成功 非0：失败
     */
    public int PrintBarcodeQR(int x, int y, int angle, String text, char ecc, int cellw, int ratio) {
        // The error-correction level is passed as a single char rather than an int.
        int res = this.PrintBarcodeQR(this.handle, x, y, angle, text, ecc, cellw, ratio);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印标签
     *
     * @param quantity  打印份数
     * @param copycount 打印数量
     * @return 0: 成功 非0: 失败
     */
    public int PrintLabel(int quantity, int copycount) {
        // Both counts are forwarded unchanged. What each one controls is decided by the native
        // library.
        int res = this.PrintLabel(this.handle, quantity, copycount);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 走纸
     *
     * @return 0：成功 非0：失败
     */
    public int FeedLabel() {
        int res = this.FeedLabel(this.handle);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 校准标签位置
     *
     * @return 0:成功 非0:失败
     */
    public int CalibrateLabel() {
        int res = this.CalibrateLabel(this.handle);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }


    /**
     * 打印自检页
     *
     * @return 0: 成功 非0: 失败
     */
    public int PrintSelfCheckingPage() {
        int res = this.PrintSelfCheckingPage(this.handle);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 设置英文字体
     *
     * @param font  字体名字
     * @param codePage 代码页
     * @return 0: 成功 非0: 失败
     */
    public int SetEnglishFontName(String font, int codePage) {
        int res = this.SetEnglishFontName(this.handle, font, codePage);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 下载图片
     *
     * @param filename 本机图片文件
     * @param imgName 打印机上的图片名称
     * @param width   图片胡宽带
     * @param height  图片的高度
     * @return 0：成功 非0：失败
     */
    public int DownloadImage(String filename, String imgName, int width, int height) {
        int res = this.DownloadImage(this.handle, filename, imgName, width, height);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    /**
     * 打印存储图片
     *
     * @param x       图片横坐标
     * @param y       图片纵坐标
     * @param imgName 图片名称
     * @return 0: 成功 非0: 失败
     */
    public int PrintStoredImage(int x, int y, String imgName) {
        int res = this.PrintStoredImage(this.handle, x, y, imgName);
        if (res != 0) {
            this.errorNo = res;
        }
        return res;
    }

    //--------------------native方法---------------------------

    private static native int DiscoverPrinter(int connectType, String[] result, int buff);

    private static native int ConnectPrinter(int connectType, String conn,
                                      int language, long[] obj);

    private static native int DisconnectPrinter(long handle);

    private static native int WritePort(long handle, byte m_data[], int dwNumberOfBytesToWrite);

    private static native int ReadPort(long handle, byte m_data[], int[] dwNumberOfBytesToRead);

    private static native int SetPortTimeout(long handle, TimeoutParams timeoutParams);

    private static native int GetPortTimeout(long handle, TimeoutParams timeoutParams);

    private static native int GetPrinterStatus(long handle, PrinterStatus statusDef);

    private static native int GetPrinterInfo(long handle, int cmd, byte[] infoBytes);

    private static native int SetPrintSpeed(long handle, int speed);

    private static native int SetPrintDensity(long handle, int density);

    private static native int SetTearOffset(long handle, int offset);

    private static native int SetPrintMode(long handle, int mode, int temperature);

    private static native int SetLabelOffset(long handle, int lateral, int vertical);

    private static native int SetPrintDirection(long handle, int direction);

    private static native int SetPaperMode(long handle, int paperMode);

    private static native int SetPrintMethod(long handle, int method);

    private static native int SetColumn(long handle, int column, int distance);

    private static native int SetLabelSize(long handle, int horizontal, int vertical);

    /**
     * No Java wrapper calls this native method.
     */
    private static native int SelectPrinterCodepage(long handle, int codepage);

    private static native int PrintText(long handle, int x, int y, String Name,
                                 String Data, int font_high,
                                 int font_width, int bold, int angle);

    private static native int PrintTrueTypeText(long handle, int x, int y, String font_name,
                                         int font_high, int font_width,
                                         String Data, int angle, int font_style);

    private static native int PrintBarcode1D(long handle, int x, int y, int barcode_type,
                                      int angle, String Data,
                                      int bar_height, int human_readable, int barwidth, int ratio);

    private static native int PrintImageFile(long handle, int x, int y, String filename);

    private static native int PrintRectangle(long handle, int x, int y, int width, int height, int thickness);

    private static native int PrintLine(long handle, int x, int y, int x_end, int y_end, int thickness);

    private static native int PrintBarcodePDF417(long handle, int x, int y, int ratio,
                                          String Data, int column_count,
                                          int row_count, int width,
                                          int height, int angle);

    private static native int PrintBarcodeQR(long handle, int x, int y, int angle,
                                      String Data, char ecc,
                                      int cellw, int ratio);

    private static native int PrintStoredImage(long handle, int x, int y, String filename);

    private static native int SetEnglishFontName(long handle, String font, int codepage);

    private static native int PrintLabel(long handle, int quantity, int copycount);

    private static native int FeedLabel(long handle);

    private static native int CalibrateLabel(long handle);

    private static native int PrintSelfCheckingPage(long handle);

    private static native int DownloadImage(long handle, String filename, String imagename, int width, int length);
    //---------------------------end-----------------------
}
