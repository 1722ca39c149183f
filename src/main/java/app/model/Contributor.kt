package app.model

import flipboard.model.Image

/** A person credited on a magazine: its author or one of its contributors. */
class Contributor(@JvmField val name: String, @JvmField val image: Image?)
