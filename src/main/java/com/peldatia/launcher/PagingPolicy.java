/*
 * Holds a paged view's paging flags: whether wrap-around (infinite) paging is on, and which end,
 * if any, a wrap-around transition is heading for.
 */
package com.peldatia.launcher;

public class PagingPolicy {

	private boolean infinitePagingEnabled = false;
	/**
	 * Null means no edge transition, and then isToFirst and isToLast are both false;
	 * clearEdgeTransition returns to this state.
	 */
	private PageEdge edgeTransition = null;

	public void setInfinitePagingEnabled(boolean enabled) {
		infinitePagingEnabled = enabled;
	}

	public boolean isInfinitePagingEnabled() {
		return infinitePagingEnabled;
	}

	public void startEdgeTransition(PageEdge edge) {
		edgeTransition = edge;
	}

	public void clearEdgeTransition() {
		edgeTransition = null;
	}

	public boolean isEdgeTransition() {
		return edgeTransition != null;
	}

	public boolean isToFirst() {
		return edgeTransition == PageEdge.TO_FIRST;
	}

	public boolean isToLast() {
		return edgeTransition == PageEdge.TO_LAST;
	}
}
