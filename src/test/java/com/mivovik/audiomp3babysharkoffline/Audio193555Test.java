package com.mivovik.audiomp3babysharkoffline;

/** Audio193555: its list comes through Audio193555_PlaylistManager. */
public class Audio193555Test extends ExpandableScreenTest<Audio193555> {
	public Audio193555Test() {
		super(Audio193555.class);
	}
}
