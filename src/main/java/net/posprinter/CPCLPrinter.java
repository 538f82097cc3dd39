package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.posprinter.util.BitmapUtils;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.ImageEncoder;
import net.posprinter.util.Logger;
import net.posprinter.model.AlgorithmType;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

public class CPCLPrinter extends BasePrinter {

    public CPCLPrinter(IDeviceConnection port) {
        super(port);
    }

    private CPCLPrinter setBarcodeText(int font, int x, int y){
        StringBuilder sb = new StringBuilder();
        sb.append("BARCODE-TEXT ").append(font).append(" ").append(x).append(" ").append(y);
        sendCommand(sb);
        return this;
    }

    private void sendCommand(StringBuilder sb){
        sb.append("\r\n");
        sendData(toBytes(sb.toString()));
    }


    public CPCLPrinter addAlign(String align) {
      return   addAlign(align,-1);
    }

    /**
     * Set alignment mode.
     * @param align
     *      Alignment command.
     * @param x
     *      Appended to the command when greater than 0.
     */
    public CPCLPrinter addAlign(String align, int x) {
        StringBuilder sb = new StringBuilder(align);
        if (x>0){
            sb.append(" ").append(x);
        }
        sendCommand(sb);
        return this;
    }

    /**
     * Prints a conventional (1D) barcode.
     * @param x
     *  Left offset relative to left edge of paper. Unit:dot.
     * @param y
     *  Top edge margin relative to top edge of paper. Unit: dot.
     * @param barcode
     *  Barcode type.
     * @param barcode_content
     * Barcode text.
     */
    public CPCLPrinter addBarcode(int x, int y, String barcode,int height,int width,int ratio,String barcode_content){
        StringBuilder sb = new StringBuilder();
        sb.append("BARCODE ").append(barcode).append(" ")
                .append(height).append(" ")
                .append(width).append(" ")
                .append(ratio).append(" ")
                .append(x).append(" ").append(y).append(" ")
                .append(barcode_content);
        sendCommand(sb);
        return this;
    }
    public CPCLPrinter addBarcode(int x, int y, String barcode,int ratio,String barcode_content){
      return addBarcode(x,y,barcode,1,1,ratio,barcode_content);
    }

    /**
     * Prints barcode text in line with the BARCODE command.
     * 打印条形码文本
     */
    public CPCLPrinter addBarcodeText() {
        return setBarcodeText(7, 0, 0);
    }

    public CPCLPrinter addBarcodeTextOff(){
        StringBuilder sb = new StringBuilder();
        sb.append("BARCODE-TEXT OFF");
        sendCommand(sb);
        return this;
    }

    /**
     * Prints a vertical conventional (1D) barcode. This is identical to
     * addBarcode, except that the VBARCODE command is sent.
     * @param x
     *  Left offset relative to left edge of paper. Unit:dot.
     * @param y
     *  Top edge margin relative to top edge of paper. Unit: dot.
     * @param barcode
     *  Barcode type.
     * @param barcode_content
     * Barcode text.
     */
    public CPCLPrinter addBarcodeV(int x, int y, String barcode,int height,int width,int ratio,String barcode_content){
        StringBuilder sb = new StringBuilder();
        sb.append("VBARCODE ").append(barcode).append(" ")
                .append(height).append(" ")
                .append(width).append(" ")
                .append(ratio).append(" ")
                .append(x).append(" ").append(y).append(" ")
                .append(barcode_content);
        sendCommand(sb);
        return this;
    }
    public CPCLPrinter addBarcodeV(int x, int y, String barcode,int ratio,String barcode_content){
        return addBarcodeV(x,y,barcode,1,1,ratio,barcode_content);
    }

    /**
     * Sound control.
     * @param length
     *  Beep time.
     */
    public CPCLPrinter addBeep(int length) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEEP ").append(length);
        sendCommand(sb);
        return this;
    }

    /**
     *
     * @param x1
     *  x-coordinate of top left
     * @param y1
     *  y-coordinate of top left
     * @param width
     *  Width of the box
     * @param height
     * Height of the box
     * @param line_width
     * Width of box line.
     */
    public CPCLPrinter addBox(int x1, int y1, int width, int height, int line_width){
        StringBuilder sb = new StringBuilder();
        sb.append("BOX ")
                .append(x1).append(" ").append(y1).append(" ")
                .append(width+x1).append(" ").append(height+y1).append(" ")
                .append(line_width);
        sendCommand(sb);
        return this;
    }

    /**
     * Compression image prints.
     * 格式:COMPRESSED-GRAPHICS bytes-per-line line count x y data
     * @param x
     *  Left offset relative to left edge of paper. Unit:dot.
     * @param y
     *  Top edge margin relative to top edge of paper. Unit: dot.
     * @param maxWidth
     * maximum image width
     * @param bitmap
     * image
     */
    public CPCLPrinter addCGraphics(int x, int y,int maxWidth, Bitmap bitmap){
        return addCGraphics(x, y, maxWidth, bitmap, AlgorithmType.Threshold);
    }

    public CPCLPrinter addCGraphics(int x, int y,int maxWidth, Bitmap bitmap, AlgorithmType algorithmType) {
        int bmWidth = bitmap.getWidth();
        Bitmap scaled;
        // scale image if width >= maxWidth
        if (bmWidth >= maxWidth) {
            scaled = BitmapUtils.scale(bitmap, maxWidth);
        } else {
            maxWidth = bmWidth;
            scaled = bitmap;
        }

        int bytesPerLine = (maxWidth + 7) / 8;
        int bmHeight = scaled.getHeight();
        byte[] bmData = ImageEncoder.encode(scaled, algorithmType,false);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeTo(bos, toBytes("COMPRESSED-GRAPHICS "+bytesPerLine+" "+bmHeight+" "+x+" "+y+" "));
        writeTo(bos, bmData);
        writeTo(bos, toBytes("\r\n"));
        sendData(bos.toByteArray());

        if (scaled != bitmap) {
            if (!scaled.isRecycled()) {
                scaled.recycle();
            }
        }
        return this;
    }

    public CPCLPrinter addEGraphics(int x, int y,int maxWidth, Bitmap bitmap) {
        return addEGraphics(x, y, maxWidth, bitmap, AlgorithmType.Threshold);
    }

    public CPCLPrinter addEGraphics(int x, int y,int maxWidth, Bitmap bitmap, AlgorithmType algorithmType) {
        int bmWidth = bitmap.getWidth();
        Bitmap scaled;
        // scale image if width >= maxWidth
        if (bmWidth >= maxWidth) {
            scaled = BitmapUtils.scale(bitmap, maxWidth);
        } else {
            maxWidth = bmWidth;
            scaled = bitmap;
        }

        int bytesPerLine = (maxWidth + 7) / 8;
        int bmHeight = scaled.getHeight();
        byte[] bmData = ImageEncoder.encode(scaled, algorithmType,false);

        StringBuilder sb=new StringBuilder();
        sb.append("EXPANDED-GRAPHICS ")
                .append(bytesPerLine).append(" ")
                .append(bmHeight).append(" ")
                .append(x).append(" ")
                .append(y).append(" ")
                .append(ByteUtils.toHex(bmData));
        sendCommand(sb);
        if (scaled != bitmap) {
            if (!scaled.isRecycled()) {
                scaled.recycle();
            }
        }
        return this;
    }

    public CPCLPrinter addForm(){
        StringBuilder sb = new StringBuilder();
        sb.append("FORM");
        sendCommand(sb);
        return this;
    }

    /**
     *
     * @param x1
     *  x-coordinate of top left
     * @param y1
     *  y-coordinate of top left
     * @param x2
     *  x-coordinate of bottom right
     * @param y2
     *  y-coordinate of bottom right
     * @param width
     *  Line width
     */
    public CPCLPrinter addInverseLine(int x1, int y1, int x2, int y2, int width){
        StringBuilder sb = new StringBuilder();
        sb.append("INVERSE-LINE ")
                .append(x1).append(" ").append(y1).append(" ")
                .append(x2).append(" ").append(y2).append(" ")
                .append(width);
        sendCommand(sb);
        return this;
    }

    /**
     *
     * @param x1
     *  x-coordinate of top left
     * @param y1
     *  y-coordinate of top left
     * @param x2
     *  x-coordinate of bottom right
     * @param y2
     *  y-coordinate of bottom right
     * @param width
     *  Line width
     */
    public CPCLPrinter addLine(int x1, int y1, int x2, int y2, int width){
        StringBuilder sb = new StringBuilder();
        sb.append("LINE ")
                .append(x1).append(" ").append(y1).append(" ")
                .append(x2).append(" ").append(y2).append(" ")
                .append(width);
        sendCommand(sb);
        return this;
    }

    public CPCLPrinter addPageWidth(int width){
        StringBuilder sb = new StringBuilder();
        sb.append("PAGE-WIDTH ").append(width);
        sendCommand(sb);
        return this;
    }

    public void  addPrint(){
        StringBuilder sb = new StringBuilder();
        sb.append("PRINT");
        sendCommand(sb);
    }

    /**
     *
     * QR Code
     * @param x1
     *  x-coordinate of top left
     * @param y1
     *  y-coordinate of top left
     */
    public CPCLPrinter addQRCode(int x1, int y1, int n, int  size, String str){
        StringBuilder sb = new StringBuilder();
        sb.append("BARCODE QR ")
                .append(x1).append(" ").append(y1).append(" ")
                .append("M ").append(n).append(" ")
                .append("U ").append(size).append("\r\nMA,").append(str)
                .append("\r\n").append("ENDQR");
        sendCommand(sb);
        return this;
    }

    public CPCLPrinter addQRCode(int x1, int y1, String str){
        return addQRCode(x1, y1,2,6, str);
    }

    /**
     *  Select print speed.
     * @param speed clamped to 0-5
     */
    public CPCLPrinter addSpeed(int speed){
        if (speed>5){
            speed = 5;
        }
        if (speed<0){
            speed=0;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SPEED ").append(speed);
        sendCommand(sb);
        return this;
    }

    /**
     * Prints a text string using the printer’s internal font.
     * @param x
     *  Left offset relative to left edge of paper. Unit:dot.
     * @param y
     *  Top edge margin relative to top edge of paper. Unit: dot.
     *
     * @param content
     * Text.
     */
    public CPCLPrinter addText(int x, int y, String content) {
        return addText(x,y,"0",content);
    }

    public CPCLPrinter addText(int x, int y, String font,String content){
        return addText(x,y,"TEXT",font,content);
    }

    /**
     * text command
     * @param x
     *  X start position in dots.
     * @param y
     *  Y start position in dots.
     * @param command
     *  Command name ("TEXT" from the shorter overloads)
     * @param font
     *  Font
     * @param content
     *  Text string.
     */
    public CPCLPrinter addText(int x, int y, String command, String font, String content) {
        StringBuilder sb = new StringBuilder();
        sb.append(command).append(" ")
                .append(font).append(" ")
                .append(0).append(" ")
                .append(x).append(" ")
                .append(y).append(" ")
                .append(content);

        sendCommand(sb);
        return this;
    }


    @Override
    protected void flush() {
        sendData(new byte[]{});
    }

    /**
     * Get bluetooth mac address.  打印机蓝牙信息
     * @param time  timeout
     * @param ilistener receives the address, or an empty string
     */
    public void getBtMac(int time,final IStrCallback ilistener ){

        if (port==null) return;
        sendData(toBytes("BT GETMAC\r\n"));

        port.readData(time,bytes -> {
            String mac="";
            if (bytes.length>0){
                String str = new String(bytes);
                String[] split = str.split("=");
                if (split.length>1){
                    mac=split[1].trim();
                }
            }
            ilistener.receive(mac);
        });
    }

    /**
     * Initialize the printer and set the record length
     * @param len  Label length
     */
    public CPCLPrinter initializePrinter(int len) {
        return initializePrinter(len,1);
    }

    /**
     * Initialize the printer and set the record length
     * @param len  Label length
     */
    public CPCLPrinter initializePrinter(int len, int num) {
     return initializePrinter(0,len,num);
    }

    /**
     * Initialize the printer and set the record length
     * @param offset  Label offset
     * @param len      Label length
     */
    public CPCLPrinter initializePrinter(int offset, int len, int num) {
        StringBuilder sb = new StringBuilder();
        sb.append("! ").append(offset).append(" ") .append("200 200 ").append(len)
                .append(" ").append(num);
        sendCommand(sb);
        return this;
    }

    /**
     * impress pdf
     * @param x
     * @param y
     * @param url path of the pdf file
     * @param width pdf the actually width
     * @param len the length of page
     */
    public CPCLPrinter printPdf(int x,int y,String url,int width,int len) throws IOException {
        return printPdf(x,y,url,width,len,AlgorithmType.Threshold);
    }

    /**
     * impress pdf
     * @param x
     * @param y
     * @param url path of the pdf file
     * @param width pdf the actually width
     * @param len the length of page
     * @param algorithmType
     */
    public CPCLPrinter printPdf(int x,int y,String url,int width,int len,AlgorithmType algorithmType) throws IOException {
        File file = new File(url);
        if (!file.exists()){throw new FileNotFoundException(url);}
        ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer pdfRenderer;
        try {
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
        } catch (IOException | RuntimeException e) {
            parcelFileDescriptor.close();
            throw e;
        }
        try {
            for (int i = 0; i < pdfRenderer.getPageCount(); i++) { //对于每一个pdf页面单独处理
                PdfRenderer.Page page = pdfRenderer.openPage(i);//选择pdf页面
                try {
                    Bitmap bitmap=Bitmap.createBitmap(width,width*page.getHeight()/page.getWidth(), Bitmap.Config.ARGB_8888);//pdf转bitmap，高度按原始比例自适应。
                    page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);//渲染PDF页面到位图
                    initializePrinter(len);
                    addCGraphics(x,y,width,bitmap,algorithmType);
                    addPrint();
                    bitmap.recycle();//回收位图
                } finally {
                    page.close();//关闭pdf页面
                }
            }
        } finally {
            pdfRenderer.close();//关闭整个pdf
        }
        return this;
    }


    /**
     *
     * @param time timeout
     * @param iStatusCallback receives the status byte, or -1 when nothing was read
     */
    public void printerStatus(int time, final IStatusCallback iStatusCallback){
        if (port==null) return;
        sendData(new byte[]{0x1b, 0x68});//ESC h: status request
        port.readData(time,bytes -> {
            int result=-1;
            if (bytes!=null&&bytes.length>0){
                if (bytes.length==1){
                    result=bytes[0];
                }else {
                    result=bytes[1];
                }
            }
            iStatusCallback.receive(result);
        });
    }

    public void printerStatus(final IStatusCallback iStatusCallback){
        printerStatus(5000, iStatusCallback);
    }

    @Override
    public CPCLPrinter sendData(List<byte[]> data) {
        super.sendData(data);
        Logger.logCommands(data);
        return this;
    }

    @Override
    public CPCLPrinter sendData(byte[] data) {
        super.sendData(data);
        Logger.logBytes(data);
       return this;
    }

    /**
     * Sets amount of magnification.
     * 制定文字放大倍数
     * @param xHeight
     *  Multiplier in the X direction (horizontal). range 1-16
     * @param yHeight
     *  Multiplier in the Y direction (vertical). range 1-16
     */
    public CPCLPrinter setMag(int xHeight, int yHeight) {
        if (xHeight>16){xHeight=16;}
        if (xHeight<1){xHeight=1;}
        if (yHeight>16){yHeight=16;}
        if (yHeight<1){yHeight=1;}
        StringBuilder sb = new StringBuilder();
        sb.append("SETMAG").append(" ")
                .append(xHeight).append(" ")
                .append(yHeight);
        sendCommand(sb);
        return this;
    }
}
