/*
 * Wraps a parsed content guide for publishing as one value.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ConfigContentGuideHolder(val configContentGuide: ConfigContentGuide)
