package com.belrenor.solstice.client_v2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Mirrors the screen through a virtual display of the projection into an ImageReader, on this
 * thread, and keeps the newest frame for scrape().
 */
public class ScreenScrape extends HandlerThread implements ImageReader.OnImageAvailableListener {
	private final MediaProjection mProjection;
	private int mWidth;
	private int mHeight;
	private Handler mHandler;
	private ImageReader mImageReader;
	private VirtualDisplay mVirtualDisplay;
	private volatile Bitmap mFrame;

	public ScreenScrape(int w, int h, MediaProjection projection) {
		super("ScreenScrape");
		mWidth = w;
		mHeight = h;
		mProjection = projection;
	}

	@Override
	public synchronized void start() {
		super.start();
		mHandler = new Handler(getLooper());
		// Android 14 and later refuse a virtual display until a callback is registered.
		mProjection.registerCallback(new MediaProjection.Callback() {}, mHandler);
		mImageReader = newReader();
		mVirtualDisplay = mProjection.createVirtualDisplay("ScreenScrape", mWidth, mHeight,
				Resources.getSystem().getDisplayMetrics().densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, mHandler);
	}

	/** The newest frame, the last one again when no new one came, or null before the first. */
	public Bitmap scrape() {
		return mFrame;
	}

	/** Resizes the virtual display and points it at a new reader of that size. */
	public synchronized void resizeVirtualDisplay(int w, int h) {
		mWidth = w;
		mHeight = h;
		ImageReader old = mImageReader;
		mImageReader = newReader();
		mVirtualDisplay.resize(w, h, Resources.getSystem().getDisplayMetrics().densityDpi);
		mVirtualDisplay.setSurface(mImageReader.getSurface());
		old.close();
	}

	/** Releases the virtual display and the reader, and ends the thread. */
	@Override
	public synchronized boolean quit() {
		mVirtualDisplay.release();
		mImageReader.close();
		mImageReader = null;
		return super.quit();
	}

	private ImageReader newReader() {
		ImageReader reader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
		reader.setOnImageAvailableListener(this, mHandler);
		return reader;
	}

	@Override
	public synchronized void onImageAvailable(ImageReader reader) {
		// A frame queued for a reader that has since been replaced or closed is dropped.
		if (reader != mImageReader) {
			return;
		}
		// acquireNextImage(): each frame gets its own callback.
		Image image = reader.acquireNextImage();
		if (image == null) {
			return;
		}
		Image.Plane plane = image.getPlanes()[0];
		int pixelStride = plane.getPixelStride();
		// Rows may be padded beyond width * pixelStride: copy the padded rows, then crop.
		Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / pixelStride, image.getHeight(),
				Bitmap.Config.ARGB_8888);
		padded.copyPixelsFromBuffer(plane.getBuffer());
		mFrame = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
		image.close();
	}
}
