package com.mivovik.audiomp3babysharkoffline;

/** Audio193552: its list comes through Audio193552_PlaylistManager. */
public class Audio193552Test extends ExpandableScreenTest<Audio193552> {
	public Audio193552Test() {
		super(Audio193552.class);
	}
}
