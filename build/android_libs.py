#!/usr/bin/env python3
"""Unpacks every AAR of TARGET/aar-files into TARGET/aars/NAME and joins their classes.jar (and libs/*.jar)
into TARGET/classes, keeping each jar's META-INF/*.kotlin_module."""
import pathlib, shutil, sys, zipfile

target = pathlib.Path(sys.argv[1])
out = target / 'classes'
out.mkdir(parents=True, exist_ok=True)
for aar_file in sorted((target / 'aar-files').glob('*.aar')):
    aar = target / 'aars' / aar_file.stem
    if aar.exists():
        shutil.rmtree(aar)
    with zipfile.ZipFile(aar_file) as z:
        z.extractall(aar)
    for jar in [aar / 'classes.jar', *sorted((aar / 'libs').glob('*.jar'))]:
        if not jar.exists():
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith('/') or name == 'META-INF/MANIFEST.MF':
                    continue
                dest = out / name
                dest.parent.mkdir(parents=True, exist_ok=True)
                dest.write_bytes(z.read(name))
