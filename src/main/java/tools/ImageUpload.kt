package tools

/** A local image file at [path] to be uploaded to the server under [name] (the server's reserved url). */
class ImageUpload(val name: String?, val path: String)
