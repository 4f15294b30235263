package com.alibaba.superhundredscreen.shswork.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes of urls, drawn with ZXing.
 */
public class QRCodeUtil {
    private static final int SIZE = 480;

    /**
     * The QR code of url as a SIZE x SIZE bitmap, or null when it cannot be encoded. With withLogo the
     * drawable logoRes is drawn in its middle (a fifth of its width; the high error correction
     * level keeps the code readable). name only labels the bitmap in the log.
     */
    public static Bitmap getQRBitmap(Context context, String name, String url, int logoRes, boolean withLogo) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("QRCodeUtil", name + ": cannot encode " + url, e);
            return null;
        }
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        Bitmap logo = withLogo ? BitmapFactory.decodeResource(context.getResources(), logoRes) : null;
        if (logo != null) {
            int side = SIZE / 5;
            int left = (SIZE - side) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, left, left + side, left + side), null);
        }
        Log.d("QRCodeUtil", name + ": " + SIZE + "x" + SIZE + " QR of " + url);
        return bitmap;
    }
}
