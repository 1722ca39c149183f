package settings

val options = arrayOf("one", "two", "three")
