/*
 * Names the end of the page list that a wrap-around jump lands on.
 */
package com.peldatia.launcher;

public enum PageEdge {
	TO_FIRST, TO_LAST
}
