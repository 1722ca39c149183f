package flipboard.util;

/** A paywall view shown over metered content: tells which kind of roadblock it is and records how the user left it. */
public interface MeteringView {
    MeteringHelper.RoadblockKind getViewType();

    void setExitPath(MeteringHelper.PaywallAction exitPath);
}
