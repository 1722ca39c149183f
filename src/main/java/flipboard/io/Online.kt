package flipboard.io

/** Network state: the app may use the network, over wifi when [isWifi]. */
class Online(val isWifi: Boolean) : SealedBase()
