/*
 * Turns a successful URL reservation into an ImageUpload that pairs the reserved URL with the
 * local file path resolved from the sheet's source URL. A failed reservation throws with the
 * server's error message.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;

import tools.FileUtil;
import tools.ImageUpload;

import io.reactivex.rxjava3.functions.Function;

class ResultMapper implements Function<FlapObjectResult<String>, ImageUpload> {
  final PermissionCheckFunction permissionCheck;

  ResultMapper(PermissionCheckFunction permissionCheck) {
    this.permissionCheck = permissionCheck;
  }

  @Override
  public ImageUpload apply(FlapObjectResult<String> result) {
    if (!result.success) {
      throw new RuntimeException(result.errormessage);
    }
    String path = FileUtil.getPath(permissionCheck.magazinePostSheet.activity, permissionCheck.sourceUrl);
    return new ImageUpload(result.result, path);
  }
}
