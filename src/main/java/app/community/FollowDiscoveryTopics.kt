/*
 * Holds a single package-level logger created with the "follow_discovery_topic" tag.
 */
package app.community

import app.ads2.FlipLog

val topic = FlipLog.create("follow_discovery_topic")
