/*
 * A ValidItem of type "follow_discovery" that carries an optional list of section link items.
 */
package flipboard.model

class FollowDiscoveryItem<T>(core: ItemCore<T>, val items: List<SectionLinkItem<T>>?) :
    ValidItem<T>("follow_discovery", core)
