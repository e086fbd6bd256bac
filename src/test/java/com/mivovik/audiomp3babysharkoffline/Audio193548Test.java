package com.mivovik.audiomp3babysharkoffline;

/** Audio193548: its list comes through Audio193548_PlaylistManager. */
public class Audio193548Test extends ExpandableScreenTest<Audio193548> {
	public Audio193548Test() {
		super(Audio193548.class);
	}
}
