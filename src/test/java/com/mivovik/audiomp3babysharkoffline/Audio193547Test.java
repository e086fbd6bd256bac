package com.mivovik.audiomp3babysharkoffline;

/** Audio193547: its list is built straight from its track arrays. */
public class Audio193547Test extends ScreenTest<Audio193547> {
	public Audio193547Test() {
		super(Audio193547.class, 3);
	}
}
