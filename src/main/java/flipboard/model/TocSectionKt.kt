/*
 * Shared channel that TocSection's title setter emits to on changes.
 */
@file:JvmName("TocSectionKt")

package flipboard.model

import events.Page as EventChannel

val sectionTitleBus = EventChannel<TocSection>()
