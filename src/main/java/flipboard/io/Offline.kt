package flipboard.io

/** Network state: the app may not use the network (none available, data disabled or paused). */
class Offline : SealedBase()
