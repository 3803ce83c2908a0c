#!/usr/bin/env python3
"""The sdk module's pre-compile step.

1. Stages src/main/java into target/staged/java, less the files named in build/excluded.txt (files that can't
   compile yet; see README).
2. Links src/main/res with the AARs' resources by Debian's aapt2 against Debian's framework-res.apk, keeping the
   ids of the committed R.java files (--stable-ids), and writes R.java for the manifest's and the AARs' packages,
   except for packages whose R.java is committed.
3. Writes com/android/tools/test_config.properties so that Robolectric finds the linked resources.
"""
import pathlib, re, shutil, subprocess, sys

root = pathlib.Path(sys.argv[1]).resolve()          # the repository
target = pathlib.Path(sys.argv[2]).resolve()        # sdk/target
aars = root / 'android-libs' / 'target' / 'aars'
java = root / 'src' / 'main' / 'java'
aapt2 = '/usr/lib/android-sdk/build-tools/debian/aapt2'
framework = '/usr/share/android-framework-res/framework-res.apk'

# 1. staging
excluded = set()
for line in (root / 'build' / 'excluded.txt').read_text().splitlines():
    line = line.split('#', 1)[0].strip()
    if line:
        excluded.add(line)
staged = target / 'staged' / 'java'
if staged.exists():
    shutil.rmtree(staged)
for src in java.rglob('*'):
    rel = src.relative_to(java).as_posix()
    if src.is_file() and rel not in excluded:
        dest = staged / rel
        dest.parent.mkdir(parents=True, exist_ok=True)
        shutil.copy2(src, dest)

# 2. resources
manifest = root / 'src' / 'main' / 'AndroidManifest.xml'
package = re.search(r'package="([^"]+)"', manifest.read_text()).group(1)
committed = {}
for r in java.rglob('R.java'):
    text = r.read_text()
    pkg = re.search(r'^package ([\w.]+);', text, re.M).group(1)
    committed[pkg] = r
    kind = None
    for line in text.splitlines():
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static (?:final )?int (\w+) = (-?\d+|0x[0-9a-fA-F]+);', line)
        if m and kind != 'styleable':
            committed.setdefault('ids', {})[f'{kind}/{m.group(1)}'] = int(m.group(2), 0) & 0xffffffff
ids = committed.pop('ids', {})
work = target / 'aapt2'
work.mkdir(parents=True, exist_ok=True)
(work / 'stable-ids.txt').write_text(''.join(f'{package}:{k} = 0x{v:08x}\n' for k, v in sorted(ids.items())))

flats = []
extra = []
for aar in sorted(p for p in aars.iterdir() if p.is_dir()):
    m = re.search(r'package="([^"]+)"', (aar / 'AndroidManifest.xml').read_text())
    if m and m.group(1) not in committed and m.group(1) != package:
        extra.append(m.group(1))
    if (aar / 'res').is_dir():
        zip_ = work / f'{aar.name}.zip'
        if not zip_.exists():
            subprocess.run([aapt2, 'compile', '--dir', str(aar / 'res'), '-o', str(zip_)], check=True)
        flats.append(zip_)
own = work / 'own.zip'
if own.exists():
    own.unlink()
if (root / 'src' / 'main' / 'res').is_dir():
    subprocess.run([aapt2, 'compile', '--dir', str(root / 'src' / 'main' / 'res'), '-o', str(own)], check=True)
    flats.append(own)
gen = target / 'generated-sources' / 'r'
if gen.exists():
    shutil.rmtree(gen)
apk = target / 'resources.apk'
cmd = [aapt2, 'link', '-o', str(apk), '-I', framework, '--manifest', str(manifest), '--auto-add-overlay',
       '--stable-ids', str(work / 'stable-ids.txt'), '--java', str(gen), '--non-final-ids']
if extra:
    cmd += ['--extra-packages', ':'.join(sorted(set(extra)))]
for f in flats:
    cmd += ['-R', str(f)]
subprocess.run(cmd, check=True)
for pkg in committed:
    r = gen / pkg.replace('.', '/') / 'R.java'
    if r.exists():
        r.unlink()

# 3. Robolectric's view of the resources
props = target / 'test-classes' / 'com' / 'android' / 'tools' / 'test_config.properties'
props.parent.mkdir(parents=True, exist_ok=True)
props.write_text(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package={package}\n')
