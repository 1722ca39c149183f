package flipboard.model

import ja.c_2

enum class UserCommsActionType {
    @c_2("url")
    URL,

    @c_2("sequence")
    SEQUENCE,

    @c_2("custom")
    CUSTOM

}
