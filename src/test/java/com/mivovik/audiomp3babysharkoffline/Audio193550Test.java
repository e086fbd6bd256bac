package com.mivovik.audiomp3babysharkoffline;

/** Audio193550: its list is built straight from its track arrays. */
public class Audio193550Test extends ScreenTest<Audio193550> {
	public Audio193550Test() {
		super(Audio193550.class, 3);
	}
}
