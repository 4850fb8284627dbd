// Stand-in for the Baidu Location SDK: request options (only the scan span is used).
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	public void setOpenGps(boolean open) {
	}

	public void setAddrType(String type) {
	}

	public void setCoorType(String type) {
	}

	/** Interval between fixes in ms while started; below 1000 only one fix is delivered. */
	public void setScanSpan(int ms) {
		scanSpan = ms;
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiNumber(int number) {
	}

	public void setPoiDistance(float distance) {
	}

	public void setPoiExtraInfo(boolean extra) {
	}
}
