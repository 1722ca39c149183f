@file:JvmName("TocSectionKt")

package flipboard.model

import events.EventChannel

val sectionTitleBus = EventChannel<TocSection>()
