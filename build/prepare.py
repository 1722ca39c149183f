#!/usr/bin/env python3
"""Build step run by Maven before compiling (generate-sources).

1. Copies src/main/java to target/app-src, less the files that build/left-out.txt names, and the
   stand-ins in stubs/ (less those it names).
2. Unpacks the Android libraries (target/aars/*.aar, copied there by maven-dependency-plugin):
   their classes go to target/classes, their resources to target/lib-res, normalised for aapt 10.
3. Runs Debian's aapt on src/main/res and the libraries' resources: R for the app under every package
   the code imports it from, R for each library, and target/resources.ap_ for Robolectric.
4. Writes the classes that stand for one R type under another name (app.res3.StringRes is R.string, ...).
5. Writes com/android/tools/test_config.properties, by which Robolectric finds the app's resources,
   and unpacks the aars that the tests need (target/test-aars) into target/test-classes.
Before aapt, src/main/assets goes to target/assets with Readability.js of npm's @mozilla/readability.
"""
import os, re, shutil, sys, subprocess, tarfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target'))
SRC = os.path.join(ROOT, 'src/main/java')
APP_SRC = os.path.join(TARGET, 'app-src')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'flipboard.app'
# Packages the code imports the app's R from.
R_PACKAGES = ['res', 'resources', 'app.res3', 'app.res', 'app', 'yo', 'corelib', 'core']
# Classes that stand for one type of R.
ALIASES = {
    'app.res3': {'StringRes': 'string', 'IdRes': 'id', 'ColorRes': 'color', 'ColorRes2': 'color',
                 'AnimResources': 'anim', 'LayoutRes': 'layout', 'DimenRes': 'dimen', 'AttrRes': 'attr',
                 'Strings': 'string', 'Layouts': 'layout', 'LayoutIds': 'layout', 'Dimens': 'dimen',
                 'DimenIds': 'dimen', 'Bools': 'bool', 'Attrs': 'attr'},
    'app.res': {'LayoutIds': 'layout', 'StringIds': 'string', 'ViewIds': 'id'},
}
for pkg in ('res', 'resources'):
    ALIASES[pkg] = {'LayoutRes': 'layout', 'Layouts': 'layout', 'LayoutIds': 'layout', 'Ids': 'id',
                    'Dimens': 'dimen', 'DimenRes': 'dimen', 'DimenIds': 'dimen', 'Drawables': 'drawable',
                    'DrawableRes': 'drawable', 'DrawableIds': 'drawable', 'Colors': 'color', 'ColorRes': 'color',
                    'ColorIds': 'color', 'Strings': 'string', 'Attrs': 'attr', 'AttrIds': 'attr', 'StyleRes': 'style',
                    'MenuIds': 'menu', 'IntegerIds': 'integer'}


def left_out():
    names = set()
    with open(os.environ.get('LEFT_OUT', os.path.join(ROOT, 'build/left-out.txt'))) as f:
        for line in f:
            path = line.split('#', 1)[0].strip()
            if path:
                names.add(path)
    return names


def copy_sources():
    skip = left_out()
    shutil.rmtree(APP_SRC, ignore_errors=True)
    for d, _, files in os.walk(SRC):
        for name in files:
            src = os.path.join(d, name)
            rel = os.path.relpath(src, SRC)
            if rel in skip:
                continue
            dst = os.path.join(APP_SRC, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(src, dst)
    # stand-ins for outside code that can't be had (see README); the content server runs apart
    stubs = os.path.join(ROOT, 'stubs')
    for d, _, files in os.walk(stubs):
        if os.path.relpath(d, stubs).split(os.sep)[0] == 'server':
            continue
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), stubs)
            if name.endswith(('.java', '.kt')) and rel not in skip:
                dst = os.path.join(APP_SRC, rel)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(os.path.join(d, name), dst)


def normalise(path):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    new = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'<macro\b.*?</macro>', '', new, flags=re.S)
    new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
    new = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', new)
    if '/layout' in path:
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(new)


def unpack_test_aars():
    aars = os.path.join(TARGET, 'test-aars')
    for name in os.listdir(aars):
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            with zipfile.ZipFile(aar.open('classes.jar')) as z:
                z.extractall(os.path.join(TARGET, 'test-classes'))


def unpack_aars():
    aars = os.path.join(TARGET, 'aars')
    classes = os.path.join(TARGET, 'classes')
    lib_res = os.path.join(TARGET, 'lib-res')
    packages, res_dirs = [], []
    for name in sorted(os.listdir(aars)):
        if not name.endswith('.aar'):
            continue
        lib = os.path.join(aars, name[:-4])
        if not os.path.isdir(lib):
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(lib)
        jars = [os.path.join(lib, 'classes.jar')]
        libs = os.path.join(lib, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.endswith('module-info.class')])
        if os.path.isdir(os.path.join(lib, 'res')):
            dst = os.path.join(lib_res, name[:-4])
            shutil.rmtree(dst, ignore_errors=True)
            shutil.copytree(os.path.join(lib, 'res'), dst)
            for d, _, files in os.walk(dst):
                for f in files:
                    if f.endswith('.xml'):
                        normalise(os.path.join(d, f))
        if os.path.isdir(os.path.join(lib_res, name[:-4])):
            res_dirs.append(os.path.join(lib_res, name[:-4]))
        r_txt = os.path.join(lib, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8') as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return sorted(set(packages)), res_dirs


def run_aapt(packages, res_dirs):
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.environ.get('APP_RES', os.path.join(ROOT, 'src/main/res'))]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-A', os.path.join(TARGET, 'assets'), '-J', APP_SRC, '-F', os.path.join(TARGET, 'resources.ap_'),
            '--extra-packages', ':'.join(R_PACKAGES + [p for p in packages if p != APP_PACKAGE])]
    subprocess.run(cmd, check=True)
    # R without its comments; the libraries' R are compiled here, only the app's go to app-src.
    lib_r = os.path.join(TARGET, 'lib-r')
    shutil.rmtree(lib_r, ignore_errors=True)
    sources = []
    for pkg in [APP_PACKAGE] + R_PACKAGES + packages:
        path = os.path.join(APP_SRC, pkg.replace('.', '/'), 'R.java')
        with open(path) as f:
            text = re.sub(r'/\*.*?\*/\s*', '', f.read(), flags=re.S)
        if pkg not in R_PACKAGES and pkg != APP_PACKAGE:
            os.remove(path)
            path = os.path.join(lib_r, pkg.replace('.', '/'), 'R.java')
            os.makedirs(os.path.dirname(path), exist_ok=True)
            sources.append(path)
        with open(path, 'w') as f:
            f.write(text)
    for d, dirs, files in os.walk(APP_SRC, topdown=False):
        if not os.listdir(d):
            os.rmdir(d)  # an empty package folder would hide the library's classes from kotlinc
    subprocess.run(['javac', '-nowarn', '-d', os.path.join(TARGET, 'classes')] + sources, check=True)


def write_aliases():
    with open(os.path.join(APP_SRC, APP_PACKAGE.replace('.', '/'), 'R.java')) as f:
        r = f.read()
    types = dict(re.findall(r'public static final class (\w+) \{(.*?)\n    \}', r, re.S))
    for pkg, classes in ALIASES.items():
        for cls, kind in classes.items():
            with open(os.path.join(APP_SRC, pkg.replace('.', '/'), cls + '.java'), 'w') as f:
                f.write('package %s;\n\n/** R.%s of the app. */\npublic final class %s {%s\n}\n'
                        % (pkg, kind, cls, types.get(kind, '')))


def copy_assets():
    assets = os.path.join(TARGET, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, 'src/main/assets'), assets)
    npm = os.path.join(TARGET, 'npm')
    tgz = os.path.join(npm, 'mozilla-readability-0.6.0.tgz')
    if not os.path.exists(tgz):
        os.makedirs(npm, exist_ok=True)
        subprocess.run(['npm', 'pack', '--silent', '--pack-destination', npm, '@mozilla/readability@0.6.0'],
                       check=True, stdout=subprocess.DEVNULL)
    with tarfile.open(tgz) as t, open(os.path.join(assets, 'Readability.js'), 'wb') as f:
        f.write(t.extractfile('package/Readability.js').read())


def write_test_config():
    d = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % os.path.join(TARGET, 'assets'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    # classes left from an earlier build would stand in for sources now left out
    for stale in ('classes', 'kotlin-classes', 'maven-status'):
        shutil.rmtree(os.path.join(TARGET, stale), ignore_errors=True)
    copy_sources()
    packages, res_dirs = unpack_aars()
    copy_assets()
    run_aapt(packages, res_dirs)
    write_aliases()
    write_test_config()
    unpack_test_aars()
