package net.podcast.utils;

/**
 * Listener told when a background check has finished (see net.fenletix.various.Status).
 */
public interface UpdateMe {

	/**
	 * @param result the outcome of the check; Status passes null
	 */
	void ready(Object result);
}
