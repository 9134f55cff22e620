// Runs at Maven's initialize phase (gmavenplus). Maven puts no AAR on a class path and has no
// Android resource step, so this script:
//  1. unpacks each resolved AAR and points the artifact at its classes.jar, so kotlinc, javac and
//     surefire see its classes;
//  2. links the app's res/ with every AAR's res/ through Debian's aapt2, keeping each id of the
//     given R.java files (--stable-ids), and writes R for the library packages whose code reads it;
//  3. writes com/android/tools/test_config.properties, where Robolectric finds the resources.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def unpacked = new File(target, 'aar')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
jarHandler.extension = 'jar'

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def libraries = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(unpacked, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) { classes.parentFile.mkdirs(); new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close() }
    a.file = classes
    a.artifactHandler = jarHandler
    libraries << dir
}

def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def generated = new File(target, 'generated-sources/r')
def inputs = [new File(base, 'src/main/res'), manifest, new File(base, 'build/android-extra')]
// newest input, folders included (a deleted file changes its folder's time)
def newest = 0L
inputs.findAll { it.exists() }.each { f ->
    newest = Math.max(newest, f.lastModified())
    if (f.isDirectory()) f.eachFileRecurse { newest = Math.max(newest, it.lastModified()) }
}

def run = { List<String> cmd ->
    def process = cmd.execute()
    def out = new StringBuilder()
    process.consumeProcessOutput(out, out)
    if (process.waitFor() != 0) throw new IllegalStateException("${cmd.take(3).join(' ')} failed:\n$out")
}

if (manifest.exists() && (!apk.exists() || apk.lastModified() < newest)) {
    def work = new File(target, 'res-build')
    work.deleteDir(); work.mkdirs()
    // Newer framework resources that the libraries name, at their real ids (API 29's apk lacks them).
    def extra = new File(base, 'build/android-extra')
    run(['aapt2', 'compile', '--dir', "$extra/res", '-o', "$work/android-extra.zip"])
    run(['aapt2', 'link', '--manifest', "$extra/AndroidManifest.xml",
         '-I', '/usr/share/android-framework-res/framework-res.apk', '-o', "$work/android-extra.apk", "$work/android-extra.zip"])

    def links = []
    def packages = []
    libraries.each { dir ->
        def res = new File(dir, 'res')
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        // R only for the packages whose classes read it
        def ref = (pkg.replace('.', '/') + '/R$').getBytes('UTF-8')
        def reads = false
        new ZipFile(new File(dir, 'classes.jar')).withCloseable { z ->
            reads = z.entries().any { e -> !e.directory && e.name.endsWith('.class') && !e.name.contains('/R$') && indexOf(z.getInputStream(e).bytes, ref) >= 0 }
        }
        if (reads) packages << pkg
        if (!res.exists() || !res.list()) return
        // aapt2 2.19 reads no <macro>: each @macro/NAME takes its body
        def macros = [:]
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            if (!f.name.endsWith('.xml')) return
            (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        }
        if (macros) {
            res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                if (!f.name.endsWith('.xml')) return
                def text = f.text
                def patched = text.replaceAll(/\s*<macro name="[^"]+">[^<]*<\/macro>/, '')
                    .replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, name -> macros[name] }
                if (patched != text) f.text = patched
            }
        }
        def zip = new File(work, dir.name + '.zip')
        run(['aapt2', 'compile', '--dir', res.path, '-o', zip.path])
        links << zip.path
    }
    run(['aapt2', 'compile', '--dir', "$base/src/main/res", '-o', "$work/app.zip"])

    // The given R files keep their ids: one stable-id line per field
    def ids = new File(work, 'stable-ids.txt')
    ids.withWriter { w ->
        ['src/main/java/com/torralix/app/R.java', 'src/main/java/androidx/fragment/R.java'].each { path ->
            def type = null
            new File(base, path).eachLine { line ->
                def cls = line =~ /static final class (\w+)/
                if (cls) { type = cls[0][1]; return }
                def field = line =~ /public static int (\w+) = (\d+);/
                if (field && type != 'styleable') {
                    def name = type == 'style' ? field[0][1].replace('_', '.') : field[0][1]
                    w.println("com.torralix.app:$type/$name = 0x${Integer.toHexString(field[0][2] as int)}")
                }
            }
        }
    }
    generated.deleteDir(); generated.mkdirs()
    def cmd = ['aapt2', 'link', '--manifest', manifest.path, '-o', apk.path, '--java', generated.path,
               '-I', '/usr/share/android-framework-res/framework-res.apk', '-I', "$work/android-extra.apk",
               '--auto-add-overlay', '--no-version-vectors', '--stable-ids', ids.path]
    if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
    links.each { cmd += ['-R', it] }
    cmd += ['-R', "$work/app.zip"]
    apk.delete()
    run(cmd)
    // the given R files stay the compiled ones
    new File(generated, 'com/torralix/app/R.java').delete()
    new File(generated, 'androidx/fragment/R.java').delete()
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\nandroid_custom_package=com.torralix.app\n"

static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = 0; i <= data.length - part.length; i++) {
        for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer
        return i
    }
    -1
}
