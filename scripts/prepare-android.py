#!/usr/bin/env python3
"""The Android part of the Maven build, run by maven-antrun in generate-sources.

1. Each AAR that copy-dependencies left in target/aars has its classes.jar and libs/*.jar
   unpacked into target/classes, so the libraries are on the compile and test class paths.
2. Each AAR's res/ is copied to target/aar-res/NAME, rewritten where Debian's aapt (v1, API 29
   framework) rejects what newer build tools accept.
3. aapt compiles the app's res together with the libraries': target/resources.ap_ for Robolectric,
   and the libraries' R classes into target/generated-sources/r. The app keeps its committed R.java,
   whose ids res/values/public.xml pins.
4. com/android/tools/test_config.properties tells Robolectric where the manifest and resources are.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
# android:lStar arrived in API 31; aapt's framework does not know it, so it is put back by hand.
LSTAR = 0x01010647
NEWEST_API = 29


def unpack_classes(aar, dest):
    for name in aar.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zipfile.ZipFile(io.BytesIO(aar.read(name))) as jar:
                jar.extractall(dest)


def rewrite(text, macros):
    """Turns what aapt v1 rejects into what it reads, keeping the meaning."""
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    return text.replace('"@id/', '"@+id/')


def copy_res(aar, dest, macros):
    for name in aar.namelist():
        parts = name.split('/')
        if len(parts) != 3 or parts[0] != 'res' or not parts[2]:
            continue
        api = re.search(r'-v(\d+)$', parts[1])
        if api and int(api.group(1)) > NEWEST_API:
            continue
        out = os.path.join(dest, parts[1], parts[2])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = aar.read(name)
        if name.endswith('.xml'):
            data = rewrite(data.decode('utf-8'), macros).encode('utf-8')
        with open(out, 'wb') as f:
            f.write(data)


def add_lstar(r_java):
    """Puts android:lStar back into ColorStateListItem, in sorted place, renumbering its indices."""
    with open(r_java) as f:
        text = f.read()
    array = re.search(r'(int\[\] ColorStateListItem = \{)([^}]*)\}', text)
    if not array:
        return
    ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', array.group(2))]
    at = sum(1 for v in ids if v < LSTAR)
    ids.insert(at, LSTAR)
    text = text[:array.start(2)] + ' ' + ', '.join('0x%08x' % v for v in ids) + ' ' + text[array.end(2):]
    text = re.sub(r'(int ColorStateListItem_\w+ = )(\d+);',
                  lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= at)) + ';', text)
    field = re.search(r'\n(\s*)public static final int ColorStateListItem_', text)
    text = (text[:field.start()] + '\n%spublic static final int ColorStateListItem_android_lStar = %d;' % (field.group(1), at)
            + text[field.start():])
    with open(r_java, 'w') as f:
        f.write(text)


def main():
    classes = os.path.join(TARGET, 'classes')
    res_root = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    aars = sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar')))

    macros = {}
    for path in aars:
        with zipfile.ZipFile(path) as aar:
            for name in aar.namelist():
                if name.startswith('res/values') and name.endswith('.xml'):
                    text = aar.read(name).decode('utf-8')
                    macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', text))

    res_dirs, packages = [], []
    for path in aars:
        name = os.path.basename(path)[:-len('.aar')]
        with zipfile.ZipFile(path) as aar:
            unpack_classes(aar, classes)
            if 'R.txt' not in aar.namelist() or not aar.read('R.txt').strip():
                continue
            manifest = aar.read('AndroidManifest.xml').decode('utf-8')
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            dest = os.path.join(res_root, name)
            copy_res(aar, dest, macros)
            if os.path.isdir(dest):
                res_dirs.append(dest)

    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', MANIFEST, '-I', FRAMEWORK, '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        command += ['-S', d]
    command += ['--extra-packages', ':'.join(packages), '-J', GEN,
                '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)
    # The app's own R class is the committed one.
    os.remove(os.path.join(GEN, 'com', 'renvaza', 'R.java'))
    for r_java in glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True):
        add_lstar(r_java)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=com.renvaza\n')


if __name__ == '__main__':
    main()
