package com.soldalio.cipl;

/**
 * Receives the native manager's asynchronous output: events as {error name or "", blob, ...},
 * subtitle bitmaps and decoded video frames.
 */
public interface CiplCallback {
	public void eventCallback(String[] _event);
	public void subtitleCallback(int[] _ARGBdata, int x, int y, int width, boolean clear);
	public void videoFrameCallback(String _frameinfo, long[] _videoInfo, int width, int height, int[] _pixelData);
}
