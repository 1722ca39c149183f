package json

/** Names a generic JSON type through an anonymous subclass: `object : JsonType<Map<String, Foo>>() {}`. */
abstract class JsonType<T>
