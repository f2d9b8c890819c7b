#!/usr/bin/env python3
"""Android build step for Maven (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
test-scope AARs into target/test-classes), compiles the resources with Debian's aapt into R classes
and target/resources.ap_, and writes the config through which Robolectric finds them.
"""
import glob, os, re, subprocess, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"
# R packages that the sources name besides the manifest's own.
EXTRA_R_PACKAGES = ["com.sport.club.internacional.hoje.app"]


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class"):
                z.extract(name, dest)


def unpack(aar, out, classes_dest):
    """Extracts classes, libs, res and manifest of one AAR once; returns its manifest package."""
    stamp = os.path.join(out, ".done")
    if not os.path.exists(stamp):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name.startswith("res/") or name == "AndroidManifest.xml" or name.endswith(".jar"):
                    z.extract(name, out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                extract_jar(jar, classes_dest)
        fix_resources(os.path.join(out, "res"))
        open(stamp, "w").close()
    return ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package")


def fix_resources(res):
    """Rewrites what Android 10's aapt cannot read: <id name=.../> in values."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def main():
    aar_root = os.path.join(TARGET, "aars")
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(aar_root, "**", "*.aar"), recursive=True)):
        rel = os.path.relpath(aar, aar_root)
        test_scope = rel.startswith("androidx/test/")
        dest = os.path.join(TARGET, "test-classes" if test_scope else "classes")
        out = os.path.join(TARGET, "aar", os.path.splitext(os.path.basename(aar))[0])
        package = unpack(aar, out, dest)
        if test_scope:
            continue
        packages.append(package)
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))

    manifest_package = ET.parse(MANIFEST).getroot().get("package")
    extra = sorted(set(packages + EXTRA_R_PACKAGES) - {manifest_package})
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-J", gen, "-F", apk, "--extra-packages", ":".join(extra), "-S", os.path.join(BASE, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(BASE, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)

    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % manifest_package)


if __name__ == "__main__":
    main()
