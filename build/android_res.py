#!/usr/bin/env python3
"""Compiles the app's resources with Debian's aapt (v1) and joins the AndroidX/Material AARs to the build.

Run by Maven (exec-maven-plugin, generate-sources) after copy-dependencies put the AARs in target/aar/{main,test}:
unpacks each AAR and patches its res/ for aapt v1, stages src/main/res (navigation graphs go to res/xml), runs
aapt package (R.java into target/generated-sources/r, resources into target/android/resources.ap_), writes one R
class per library package pointing at the app's R, and unzips each AAR's classes into target/(test-)classes.
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
APP_PKG = "com.brineria.czyydct"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
RES = os.path.join(BASE, "src/main/res")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")


def files_under(folder):
    for root, _, names in os.walk(folder):
        for name in sorted(names):
            yield os.path.join(root, name)


def stamp_of(aars):
    h = hashlib.sha1()
    for path in aars + [MANIFEST, __file__] + sorted(files_under(RES)):
        st = os.stat(path)
        h.update(f"{path}:{st.st_size}:{st.st_mtime_ns}\n".encode())
    return h.hexdigest()


def patch_library_res(res):
    for path in files_under(res):
        if not path.endswith(".xml"):
            continue
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def stage_app_res(dest):
    shutil.rmtree(dest, ignore_errors=True)
    graphs = []
    for path in files_under(RES):
        rel = os.path.relpath(path, RES)
        folder = rel.split(os.sep)[0]
        if folder.startswith("navigation"):
            graphs.append(os.path.splitext(os.path.basename(rel))[0])
            rel = os.path.join("xml", os.path.basename(rel))
        out = os.path.join(dest, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if path.endswith(".xml"):
            with open(path, encoding="utf-8") as f:
                text = f.read().replace("@navigation/", "@xml/")
            if not folder.startswith("values"):
                text = text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)
        else:
            shutil.copyfile(path, out)
    return graphs


def read_r_fields(r_java):
    """(type, name) pairs of the app's R."""
    fields = set()
    kind = None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int(?:\[\])? (\w+)", line)
        if m and kind:
            fields.add((kind, m.group(1)))
    return fields


def add_navigation_class(r_java, graphs):
    if not graphs:
        return
    with open(r_java, encoding="utf-8") as f:
        text = f.read()
    body = "".join(f"        public static final int {g} = R.xml.{g};\n" for g in graphs)
    text = text.rstrip()[:-1] + f"    public static final class navigation {{\n{body}    }}\n}}\n"
    with open(r_java, "w", encoding="utf-8") as f:
        f.write(text)


def write_library_r(pkg, r_txt, app_fields, out_root):
    classes = {}
    for line in open(r_txt, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) < 3:
            continue
        typ, kind, name = parts[0], parts[1], parts[2]
        if (kind, name) not in app_fields:
            continue
        decl = "int[]" if typ == "int[]" else "int"
        classes.setdefault(kind, []).append(
            f"        public static final {decl} {name} = {APP_PKG}.R.{kind}.{name};\n")
    out = os.path.join(out_root, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for kind, lines in sorted(classes.items()):
            f.write(f"    public static final class {kind} {{\n{''.join(lines)}    }}\n")
        f.write("}\n")


def unzip_classes(aar_dir, classes_dir):
    jars = [os.path.join(aar_dir, "classes.jar")]
    libs = os.path.join(aar_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, n) for n in sorted(os.listdir(libs)) if n.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for member in z.namelist():
                    if member.endswith(".class"):
                        z.extract(member, classes_dir)


def main():
    if not shutil.which("aapt") or not os.path.isfile(FRAMEWORK):
        sys.exit("aapt or " + FRAMEWORK + " is missing: apt-get install -y aapt android-framework-res (.ci/run does this)")
    main_aars = sorted(os.listdir(os.path.join(TARGET, "aar/main")))
    test_aars = sorted(set(os.listdir(os.path.join(TARGET, "aar/test"))) - set(main_aars))
    paths = [os.path.join(TARGET, "aar/main", n) for n in main_aars] + \
            [os.path.join(TARGET, "aar/test", n) for n in test_aars]
    stamp = stamp_of(paths)
    stamp_file = os.path.join(TARGET, "android/stamp")
    r_dir = os.path.join(TARGET, "generated-sources/r")
    if os.path.isfile(stamp_file) and open(stamp_file).read() == stamp and os.path.isdir(r_dir):
        return
    unpacked = os.path.join(TARGET, "android/aar")
    shutil.rmtree(unpacked, ignore_errors=True)
    libraries = []
    for path in paths:
        dest = os.path.join(unpacked, os.path.splitext(os.path.basename(path))[0])
        with zipfile.ZipFile(path) as z:
            z.extractall(dest)
        if os.path.isdir(os.path.join(dest, "res")):
            patch_library_res(os.path.join(dest, "res"))
        libraries.append((dest, path in paths[:len(main_aars)]))

    staged = os.path.join(TARGET, "android/res")
    graphs = stage_app_res(staged)
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", staged]
    for dest, _ in libraries:
        if os.path.isdir(os.path.join(dest, "res")):
            cmd += ["-S", os.path.join(dest, "res")]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "-F", os.path.join(TARGET, "android/resources.ap_")]
    result = subprocess.run(cmd)
    if result.returncode:
        sys.exit(result.returncode)
    app_r = os.path.join(r_dir, *APP_PKG.split("."), "R.java")
    add_navigation_class(app_r, graphs)
    app_fields = read_r_fields(app_r)

    for dest, is_main in libraries:
        manifest = os.path.join(dest, "AndroidManifest.xml")
        r_txt = os.path.join(dest, "R.txt")
        if os.path.isfile(manifest) and os.path.isfile(r_txt):
            pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
            if pkg != APP_PKG:
                write_library_r(pkg, r_txt, app_fields, r_dir)
        unzip_classes(dest, os.path.join(TARGET, "classes" if is_main else "test-classes"))
    with open(stamp_file, "w") as f:
        f.write(stamp)


if __name__ == "__main__":
    main()
