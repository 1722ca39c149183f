package app.ads2

import flipboard.service.FlipboardManager
import ng.a_2
import og.b_2

class AdditionalInfoProvider : a_2() {
    override fun b(report: qg.a_2): Iterable<b_2> {
        val flipboardManager = FlipboardManager.instance
        val additionalInfo = "appVersion: ${flipboardManager.flapClient.versionName}\n" +
                "systemInfo: ${flipboardManager.systemInfo}\n" +
                "displayInfo: ${flipboardManager.screenSizeDescription}\n\n" +
                "crashInfo: ${flipboardManager.crashInfo}\n\n" +
                "userInfo: ${flipboardManager.currentUser!!.toDebugString()}"
        return listOf(b_2.p(
                "Additional Info: \n\n$additionalInfo", "additional_info.txt"))
    }
}
