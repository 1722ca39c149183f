/*
 * Turns the storage permission result into an upload job. A denial throws SecurityException, which
 * MagazinePostSheet.submit turns into a settings dialog. A grant reserves an upload URL on an io
 * thread and hands the reply to ResultMapper.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;

import tools.ImageUpload;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Function;

class PermissionCheckFunction implements Function<Boolean, Observable<ImageUpload>> {
  final MagazinePostSheet magazinePostSheet;
  final String sourceUrl;

  PermissionCheckFunction(MagazinePostSheet magazinePostSheet, String sourceUrl) {
    this.magazinePostSheet = magazinePostSheet;
    this.sourceUrl = sourceUrl;
  }

  @Override
  public Observable<ImageUpload> apply(Boolean hasPermission) {
    if (!hasPermission) {
      throw new SecurityException();
    }
    return FlipboardManager.requireInstance().getFlapClient().getClient().reserveUrl().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).map(new ResultMapper(this));
  }

}
