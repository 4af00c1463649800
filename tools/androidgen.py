#!/usr/bin/env python3
"""Android build steps Maven has no plugin for (run by maven-antrun-plugin in generate-sources):
unpack the AARs (classes into target/classes or target/test-classes, jetify remaps chosen
android.support names), compile app + AAR resources with Debian's aapt 1 into the resources apk
Robolectric reads, and write R for the app, its extra packages and each AAR package.
Skipped when nothing it reads has changed (stamp file)."""
import argparse
import hashlib
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'


def log(msg):
    print('[androidgen] ' + msg, flush=True)


def read_list(path):
    with open(path) as f:
        text = f.read().strip()
    return [p for p in text.split(os.pathsep) if p] if text else []


def aar_name(path):
    # .../repository/<group path>/<artifactId>/<version>/<artifactId>-<version>.aar
    parts = os.path.normpath(path).split(os.sep)
    return '%s.%s-%s' % (parts[-4], parts[-3], parts[-2]) if len(parts) >= 4 else os.path.basename(path)[:-4]


# ---------------------------------------------------------------- jetify (class-name remap)
_CP_SIZES = {7: 3, 8: 3, 16: 3, 19: 3, 20: 3, 3: 5, 4: 5, 9: 5, 10: 5, 11: 5, 12: 5, 17: 5, 18: 5, 15: 4, 5: 9, 6: 9}


def remap_class(data, mapping):
    if not any(k in data for k in mapping):
        return data
    count = int.from_bytes(data[8:10], 'big')
    out = bytearray(data[:10])
    i, idx = 10, 1
    while idx < count:
        tag = data[i]
        if tag == 1:
            n = int.from_bytes(data[i + 1:i + 3], 'big')
            s = data[i + 3:i + 3 + n]
            for k, v in mapping.items():
                s = s.replace(k, v)
            out += b'\x01' + len(s).to_bytes(2, 'big') + s
            i += 3 + n
        else:
            size = _CP_SIZES[tag]
            out += data[i:i + size]
            i += size
            if tag in (5, 6):
                idx += 1
        idx += 1
    out += data[i:]
    return bytes(out)


EXTRACTED = set()


def expand_jar(jar_bytes_or_path, dest, mapping):
    skip = re.compile(r'^(META-INF/MANIFEST\.MF|META-INF/.*\.(SF|RSA|DSA)|module-info\.class|META-INF/versions/.*module-info\.class)$')
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for info in z.infolist():
            if info.is_dir() or skip.match(info.filename):
                continue
            data = z.read(info)
            if info.filename.endswith('.class') and mapping:
                data = remap_class(data, mapping)
            target = os.path.join(dest, info.filename)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'wb') as f:
                f.write(data)
            EXTRACTED.add(target)


# ---------------------------------------------------------------- AARs
def unpack_aar(path, work, classes_dir, mapping):
    name = aar_name(path)
    out = os.path.join(work, 'aar', name)
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    package, has_res = None, False
    with zipfile.ZipFile(path) as z:
        names = z.namelist()
        for n in names:
            if n.startswith('res/') or n.startswith('assets/') or n in ('AndroidManifest.xml', 'R.txt'):
                z.extract(n, out)
        if 'AndroidManifest.xml' in names:
            package = ET.fromstring(z.read('AndroidManifest.xml')).get('package')
        has_res = any(n.startswith('res/') and not n.endswith('/') for n in names)
        for n in names:
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                expand_jar(io.BytesIO(z.read(n)), classes_dir, mapping)
    res = os.path.join(out, 'res') if has_res else None
    if res:
        fixed = normalize_values(res)
        if fixed:
            log('%s: %d aapt2-only spellings normalized' % (name, fixed))
    return {'name': name, 'dir': out, 'package': package, 'res': res}


# ---------------------------------------------------------------- aapt2 -> aapt1 syntax
_ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
_ANDROID_ATTR_FORMAT = re.compile(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"')


def normalize_values(res_dir):
    """<id name="x"/> -> <item type="id" name="x"/>; no format on an android: attr reference."""
    n = 0
    for d in os.listdir(res_dir):
        if not (d == 'values' or d.startswith('values-')):
            continue
        for f in os.listdir(os.path.join(res_dir, d)):
            p = os.path.join(res_dir, d, f)
            with open(p, encoding='utf-8') as fh:
                text = fh.read()
            new, a = _ID_TAG.subn(r'<item type="id" name="\1"/>', text)
            new, b = _ANDROID_ATTR_FORMAT.subn(r'<attr name="\1"', new)
            if a or b:
                n += a + b
                with open(p, 'w', encoding='utf-8') as fh:
                    fh.write(new)
    return n


# ---------------------------------------------------------------- aapt
def write_ids(args, aars):
    ids = set()
    for a in aars:
        rtxt = os.path.join(a['dir'], 'R.txt')
        if os.path.exists(rtxt):
            for line in open(rtxt):
                parts = line.split()
                if len(parts) >= 3 and parts[0] == 'int' and parts[1] == 'id':
                    ids.add(parts[2])
    for dp, dn, fn in os.walk(args.res):
        for f in fn:
            if f.endswith('.xml'):
                ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(os.path.join(dp, f), encoding='utf-8').read()))
    d = os.path.join(args.work, 'res-ids', 'values')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'ids.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines('  <item type="id" name="%s"/>\n' % i for i in sorted(ids))
        f.write('</resources>\n')
    return os.path.dirname(d)


def run_aapt(args, aars, r_out):
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    extra = [p for p in args.extra_packages.split(':') if p]
    apk = os.path.join(args.work, 'resources.ap_')
    cmd = [args.aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', args.manifest, '-I', args.framework, '-J', r_out, '-F', apk,
           '--output-text-symbols', args.work, '-S', args.res]
    for a in aars:  # first -S wins: app, then AARs in Maven's (dependents-first) order
        if a['res']:
            cmd += ['-S', a['res']]
    # aapt 1 only knows an @+id once the file declaring it was parsed, so forward references
    # (@id/x before @+id/x, common in AAR layouts) fail: declare every id up front.
    cmd += ['-S', write_ids(args, aars)]
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    with open(os.path.join(args.work, 'aapt-command.txt'), 'w') as f:
        f.write(' '.join(cmd) + '\n')
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout)
        raise SystemExit('aapt failed (exit %d); command in %s/aapt-command.txt' % (r.returncode, args.work))
    # Library R classes: like AGP, each AAR package gets only the symbols of its own R.txt,
    # with the final ids of the app (full R classes for ~25 packages would be ~60 MB of Java).
    final = {}
    for line in open(os.path.join(args.work, 'R.txt')):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)$', line.strip())
        if m:
            final[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    by_pkg = {}
    for a in aars:
        rtxt = os.path.join(a['dir'], 'R.txt')
        if not a['package'] or a['package'] == args.package or a['package'] in extra or not os.path.exists(rtxt):
            continue
        syms = by_pkg.setdefault(a['package'], {})
        for line in open(rtxt):
            parts = line.split()
            if len(parts) >= 3 and (parts[1], parts[2]) in final:
                syms[(parts[1], parts[2])] = final[(parts[1], parts[2])]
    for pkg, syms in by_pkg.items():
        if not syms:
            continue
        types = {}
        for (t, n), v in syms.items():
            types.setdefault(t, []).append((n, v))
        L = ['/* Generated by tools/androidgen.py from the AAR R.txt and the app ids. */', 'package %s;' % pkg, '',
             'public final class R {']
        for t in sorted(types):
            L.append('  public static final class %s {' % t)
            for n, (jt, val) in sorted(types[t]):
                L.append('    public static final %s %s = %s;' % (jt, n, val))
            L.append('  }')
        L.append('}')
        d = os.path.join(r_out, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.write('\n'.join(L) + '\n')
    return apk, extra + sorted(p for p, syms in by_pkg.items() if syms)


# ---------------------------------------------------------------- main
def tree_stamp(h, top):
    if top and os.path.exists(top):
        for dp, dn, fn in os.walk(top):
            dn.sort()
            for f in sorted(fn):
                p = os.path.join(dp, f)
                st = os.stat(p)
                h.update(('%s|%d|%d\n' % (p, st.st_size, st.st_mtime_ns)).encode())


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--package', required=True)
    ap.add_argument('--extra-packages', default='')
    ap.add_argument('--manifest', required=True)
    ap.add_argument('--res', required=True)
    ap.add_argument('--main-aars', required=True)
    ap.add_argument('--all-aars', required=True)
    ap.add_argument('--framework', default='/usr/share/android-framework-res/framework-res.apk')
    ap.add_argument('--aapt', default='aapt')
    ap.add_argument('--work', required=True)
    ap.add_argument('--classes', required=True)
    ap.add_argument('--test-classes', required=True)
    ap.add_argument('--r-out', required=True)
    ap.add_argument('--jetify', action='append', default=[])
    args = ap.parse_args()

    if shutil.which(args.aapt) is None or not os.path.exists(args.framework):
        raise SystemExit('androidgen: needs `%s` and %s: apt-get install aapt android-framework-res '
                         '(.ci/run does it)' % (args.aapt, args.framework))
    main_aars = read_list(args.main_aars)
    all_aars = read_list(args.all_aars)
    test_aars = [a for a in all_aars if a not in set(main_aars)]
    mapping = {}
    for j in args.jetify:
        k, v = j.split('=', 1)
        mapping[k.encode()] = v.encode()

    h = hashlib.sha256()
    h.update(open(__file__, 'rb').read())
    h.update(repr(sorted(vars(args).items())).encode())
    h.update(repr((main_aars, all_aars)).encode())
    tree_stamp(h, args.res)
    tree_stamp(h, args.manifest)
    stamp_file = os.path.join(args.work, 'stamp')
    outputs = [os.path.join(args.work, 'resources.ap_'), args.r_out, args.classes]
    if os.path.exists(stamp_file) and open(stamp_file).read() == h.hexdigest() and all(map(os.path.exists, outputs)):
        log('up to date')
        return

    os.makedirs(args.work, exist_ok=True)
    os.makedirs(args.classes, exist_ok=True)
    os.makedirs(args.test_classes, exist_ok=True)
    shutil.rmtree(os.path.join(args.work, 'aar'), ignore_errors=True)
    # target/classes also holds our compiled code: delete what the previous run extracted, so a
    # changed AAR version leaves no stale classes behind
    listing = os.path.join(args.work, 'extracted-files.txt')
    if os.path.exists(listing):
        for line in open(listing):
            try:
                os.remove(line.rstrip('\n'))
            except FileNotFoundError:
                pass
    EXTRACTED.clear()
    aars = [unpack_aar(p, args.work, args.classes, mapping) for p in main_aars]
    for p in test_aars:
        unpack_aar(p, args.work, args.test_classes, mapping)
    with open(listing, 'w') as f:
        f.writelines(p + '\n' for p in sorted(EXTRACTED))
    apk, packages = run_aapt(args, aars, args.r_out)
    with open(stamp_file, 'w') as f:
        f.write(h.hexdigest())
    log('%d AARs (%d test-only), resources apk %s, R classes for %d packages'
        % (len(aars), len(test_aars), apk, 1 + len(packages)))


if __name__ == '__main__':
    main()
