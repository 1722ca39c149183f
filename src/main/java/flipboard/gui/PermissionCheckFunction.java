package flipboard.gui;

import flipboard.service.FlipboardManager;

import tools.ImageUpload;

import vk.m_2;

import yk.g_2;

class PermissionCheckFunction implements g_2<Boolean, m_2<ImageUpload>> {
  final MagazinePostSheet magazinePostSheet;
  final String sourceUrl;

  PermissionCheckFunction(MagazinePostSheet magazinePostSheet, String sourceUrl) {
    this.magazinePostSheet = magazinePostSheet;
    this.sourceUrl = sourceUrl;
  }

  @Override
  public m_2<ImageUpload> apply(Boolean hasPermission) {
    if (!hasPermission) {
      throw new SecurityException();
    }
    return FlipboardManager.requireInstance().getFlapClient().getClient().initImageUpload().w0(rl.a_2.b()).f0(new ResultMapper(this));
  }

}
