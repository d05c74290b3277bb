// Runs inside Maven (gmavenplus-plugin:execute, phase generate-sources).
// 1. resolves the Android library list in ${android.dependencies} (transitively, highest version per group:artifact,
//    AAR or JAR decided by each POM's <packaging>), 2. unpacks AARs, 3. puts classes.jar (+ libs/*.jar) of every AAR
//    and the plain JARs on the project class path (compile + test), also for AARs Maven itself resolved (androidx.test:monitor),
// 4. runs Debian aapt (v1) over src/main/res + every AAR res/ -> R.java for the app and each library package + resources apk,
// 5. writes com/android/tools/test_config.properties for Robolectric.
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.ArtifactHandler
import org.apache.maven.model.Resource
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper

def t0 = System.currentTimeMillis()
def props = project.properties
def work = new File(project.build.directory, 'android')
def libsDir = new File(work, 'libs')
libsDir.mkdirs()

// ---------- 1. resolve ----------
RepositorySystem system = session.container.lookup(RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.setDependencyGraphTransformer(null)          // keep the dirty graph: we choose the highest version ourselves (Gradle semantics)
def repos = project.remoteProjectRepositories
def coords = props['android.dependencies'].split(/\s+/).findAll { it }
def req = new CollectRequest()
coords.each { req.addDependency(new Dependency(new AetherArtifact(it), 'compile')) }
req.repositories = repos
(props['android.pins'] ?: '').split(/\s+/).findAll { it }.each { req.addManagedDependency(new Dependency(new AetherArtifact(it), 'compile')) }
def root = system.collectDependencies(rs, req).root

def pins = [:]      // g:a -> forced version, from ${android.pins}
(props['android.pins'] ?: '').split(/\s+/).findAll { it }.each { def p = it.split(':'); pins["${p[0]}:${p[1]}".toString()] = p[2] }
def best = new LinkedHashMap()                  // g:a -> version string, BFS order (dependents before dependencies)
def seen = new HashSet()
def queue = new ArrayDeque(root.children)
while (!queue.isEmpty()) {
  def n = queue.poll()
  def a = n.artifact
  def ga = "${a.groupId}:${a.artifactId}".toString()
  def cur = best[ga]
  if (cur == null || new ComparableVersion(a.version) > new ComparableVersion(cur)) best[ga] = a.version
  if (seen.add("${ga}:${a.version}:${a.extension}".toString())) queue.addAll(n.children)
}
pins.each { ga, v -> if (best.containsKey(ga)) best[ga] = v }
// libraries Maven already has on the project: keep them if they are on the compile class path (compile/provided/system);
// if Maven has them only for test/runtime (e.g. javax.inject:javax.inject:1 via Robolectric), drop Maven's copy and
// add ours with compile scope (kapt/kotlinc need it, e.g. Hilt's javax.inject annotations)
def compileScopes = ['compile', 'provided', 'system'] as Set
def onProject = project.artifacts.findAll { it.scope in compileScopes }.collect { "${it.groupId}:${it.artifactId}".toString() } as Set
def skip = (props['android.exclude'] ?: '').split(/\s+/).findAll { it } as Set
best.keySet().removeAll(onProject); best.keySet().removeAll(skip)
def promoted = []
project.artifacts.findAll { !(it.scope in compileScopes) && best.containsKey("${it.groupId}:${it.artifactId}".toString()) }.each { art ->
  def ga = "${art.groupId}:${art.artifactId}".toString()
  if (!pins.containsKey(ga) && new ComparableVersion(art.version) >= new ComparableVersion(best[ga])) {
    log.info("android: ${ga}:${art.version} (${art.scope} scope in Maven, Android graph wants ${best[ga]}) -> Maven's version, compile scope")
    art.scope = 'compile'; best.remove(ga)
  } else {
    log.info("android: ${ga}:${art.version} (${art.scope} scope in Maven) replaced by ${best[ga]}, compile scope")
    promoted << art
  }
}

def resolve = { String c ->
  try { system.resolveArtifact(session.repositorySession, new ArtifactRequest(new AetherArtifact(c), repos, null)).artifact.file }
  catch (e) { null }
}
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def added = []
def aars = []                                    // [ga, dir] in BFS order
def unpack = { String ga, File aar ->
  def dir = new File(libsDir, ga.replace(':', '_'))
  if (!new File(dir, '.done').exists() || new File(dir, '.done').lastModified() < aar.lastModified()) {
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(aar).withCloseable { z ->
      z.entries().each { e ->
        if (e.isDirectory()) return
        def out = new File(dir, e.name); out.parentFile.mkdirs()
        out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
      }
    }
    new File(dir, '.done').text = aar.path
  }
  dir
}
def mkArtifact = { g, a, v, scope, classifier, File f ->
  def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', classifier, jarHandler)
  art.file = f; art
}
def report = []
best.each { ga, v ->
  def (g, a) = ga.split(':')
  def pom = resolve("${g}:${a}:pom:${v}")
  def packaging = pom ? (new XmlSlurper().parse(pom).packaging.text() ?: 'jar') : 'jar'
  def ext = packaging == 'aar' ? 'aar' : 'jar'
  def f = resolve("${g}:${a}:${ext}:${v}") ?: resolve("${g}:${a}:${ext == 'aar' ? 'jar' : 'aar'}:${v}")
  if (f == null) { log.warn("android: no artifact file for ${ga}:${v} (packaging ${packaging}) - skipped"); return }
  report << "${ga}:${v}:${f.name.endsWith('.aar') ? 'aar' : 'jar'}"
  if (f.name.endsWith('.aar')) {
    def dir = unpack(ga, f)
    aars << [ga, dir]
    def cj = new File(dir, 'classes.jar')
    if (cj.exists()) added << mkArtifact(g, a, v, 'compile', null, cj)
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { added << mkArtifact(g, a, v, 'compile', it.name - '.jar', it) }
  } else {
    added << mkArtifact(g, a, v, 'compile', null, f)
  }
}
// AARs that Maven itself resolved for the project (e.g. androidx.test:monitor from Robolectric): swap in classes.jar
project.artifacts.findAll { it.type == 'aar' && it.file?.name?.endsWith('.aar') }.each { art ->
  def dir = unpack("${art.groupId}:${art.artifactId}".toString(), art.file)
  art.file = new File(dir, 'classes.jar'); art.artifactHandler = jarHandler
}
def all = new LinkedHashSet(project.artifacts); all.removeAll(promoted); all.addAll(added)
project.setResolvedArtifacts(all)
new File(work, 'resolved.txt').text = report.join('\n') + '\n'
log.info("android: ${report.size()} libraries (${aars.size()} AARs) on the class path, list in ${work}/resolved.txt")

// ---------- 2. resources with aapt v1 ----------
def aapt = props['aapt.executable'] ?: 'aapt'
def frameworkRes = props['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
def appAssets = new File(project.basedir, 'src/main/assets')
def rDir = new File(project.build.directory, 'generated-sources/aapt')
def apk = new File(work, 'resources.ap_')
rDir.deleteDir(); rDir.mkdirs()
// aapt v1 + API-29 framework-res.apk cannot read everything newer AARs contain: sanitize each AAR res/ copy in place
def fwList = new File(work, 'framework-res.txt')
if (!fwList.exists()) {
  def pr = new ProcessBuilder(aapt, 'dump', 'resources', frameworkRes).redirectErrorStream(true).start()
  def names = [] as TreeSet
  pr.inputStream.eachLine { l -> def m = l =~ /spec resource 0x\w+ android:(\w+\/[\w.]+):/; if (m.find()) names << m.group(1) }
  pr.waitFor(); fwList.text = names.join('\n') + '\n'
}
def fw = fwList.readLines() as HashSet
def maxApi = (props['android.framework.api'] ?: '29') as int
def sanitizeLog = new File(work, 'sanitize.txt'); sanitizeLog.text = ''
def note = { sanitizeLog << it + '\n' }
def ANDROID_NS = 'http://schemas.android.com/apk/res/android'
def refOk = { String v ->      // every @android:type/name or ?android:[attr/]name in v must exist in the framework
  def ok = true
  (v =~ /[@?]\*?android:(?:(\w+)\/)?([\w.]+)/).each { m -> def type = m[1] ?: 'attr'; if (!fw.contains(type + '/' + m[2])) ok = false }
  ok
}
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def tf = javax.xml.transform.TransformerFactory.newInstance()
def macros = [:]
def expandMacros
def sanitize = { File resDir, String lib ->
  def stamp = new File(resDir, '.sanitized')
  if (stamp.exists()) return
  resDir.listFiles().each { d ->
    def m = d.name =~ /-v(\d+)$/
    if (m.find() && (m.group(1) as int) > maxApi) { note("${lib}: dropped ${d.name}/"); d.deleteDir() }
  }
  resDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (!f.name.endsWith('.xml')) return
    def txt = f.text
    def changed = false
    if (txt.contains('@macro/')) { txt = expandMacros(txt); f.text = txt; changed = true }
    // aapt2 accepts forward references to ids (@id/x) anywhere, aapt v1 wants @+id/x
    if (!f.parentFile.name.startsWith('values') && txt.contains('"@id/')) { txt = txt.replace('"@id/', '"@+id/'); f.text = txt; changed = true }
    if (!txt.contains('android:') && !txt.contains('<id ') && !txt.contains('declare-styleable') && !txt.contains('<macro')) return
    def doc = dbf.newDocumentBuilder().parse(f)
    def isValues = f.parentFile.name.startsWith('values')
    def walk
    walk = { org.w3c.dom.Element e ->
      def kids = []; def nl = e.childNodes; for (int i = 0; i < nl.length; i++) if (nl.item(i) instanceof org.w3c.dom.Element) kids << nl.item(i)
      if (isValues && e.tagName == 'declare-styleable') {
        def names = [] as Set
        kids.each { k ->
          if (k.tagName != 'attr') return
          def n = k.getAttribute('name')
          if (n.startsWith('android:') && fw.contains('attr/' + n.substring(8)) && k.hasAttribute('format')) {
            k.removeAttribute('format'); changed = true; note("${lib}: ${f.name}: styleable ${e.getAttribute('name')}: format removed from framework attr ${n}")
          }
          if (!names.add(n)) { e.removeChild(k); changed = true; note("${lib}: ${f.name}: duplicate attr ${n} in styleable ${e.getAttribute('name')} removed"); return }
          if (n.startsWith('android:') && !fw.contains('attr/' + n.substring(8))) {
            // keep the R.styleable field name (Styleable_android_x) by turning it into a local attr
            k.setAttribute('name', 'android_' + n.substring(8)); if (!k.hasAttribute('format')) k.setAttribute('format', 'reference|color|float|dimension|integer|boolean|string|fraction')
            changed = true; note("${lib}: ${f.name}: styleable ${e.getAttribute('name')}: ${n} -> local attr android_${n.substring(8)}")
          }
        }
        return
      }
      kids.each { k ->
        if (isValues && k.tagName == 'macro') { e.removeChild(k); changed = true; return }
        if (isValues && k.tagName == 'dimen' && k.textContent.trim().endsWith('%')) {   // aapt v1: fractions only via <item type="dimen">
          def it2 = doc.createElement('item'); it2.setAttribute('type', 'dimen'); it2.setAttribute('name', k.getAttribute('name')); it2.textContent = k.textContent.trim()
          e.replaceChild(it2, k); changed = true; note("${lib}: ${f.name}: <dimen name=${k.getAttribute('name')}>${k.textContent.trim()} -> <item type=dimen>"); return
        }
        if (isValues && k.parentNode.tagName == 'resources' && k.tagName == 'id') {
          def it2 = doc.createElement('item'); it2.setAttribute('type', 'id'); it2.setAttribute('name', k.getAttribute('name'))
          e.replaceChild(it2, k); changed = true; return
        }
        if (isValues && k.tagName == 'item' && k.getAttribute('name').startsWith('android:') && !fw.contains('attr/' + k.getAttribute('name').substring(8))) {
          e.removeChild(k); changed = true; note("${lib}: ${f.name}: removed item ${k.getAttribute('name')}"); return
        }
        if (isValues && !refOk(k.textContent ?: '') && k.getElementsByTagName('*').length == 0) {
          e.removeChild(k); changed = true; note("${lib}: ${f.name}: removed <${k.tagName} name=${k.getAttribute('name')}> -> ${k.textContent.trim()}"); return
        }
        def attrs = k.attributes
        for (int i = attrs.length - 1; i >= 0; i--) {
          def a = attrs.item(i)
          if ((a.namespaceURI == ANDROID_NS && !fw.contains('attr/' + a.localName)) || !refOk(a.value)) {
            k.removeAttributeNode(a); changed = true; note("${lib}: ${f.path - resDir.path}: removed attribute ${a.name}=${a.value}")
          }
        }
        walk(k)
      }
    }
    walk(doc.documentElement)
    if (changed) tf.newTransformer().transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(f))
  }
  stamp.text = 'ok'
}
// aapt2 <macro> resources (material >= 1.6): aapt v1 has no macros, so inline every @macro/x reference
aars.each { def rd = new File(it[1], 'res'); if (rd.isDirectory()) rd.eachFileRecurse(groovy.io.FileType.FILES) { f ->
  if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) (f.text =~ /<macro name="([\w.]+)">([^<]*)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() } } }
expandMacros = { String s -> def prev = null; while (s != prev) { prev = s; s = s.replaceAll(/@macro\/([\w.]+)/) { whole, n -> macros.containsKey(n) ? macros[n] : whole } }; s }
aars.each { if (new File(it[1], 'res').isDirectory()) sanitize(new File(it[1], 'res'), it[0]) }

def resLibs = aars.findAll { new File(it[1], 'res').isDirectory() && new File(it[1], 'res').list().length > 0 }
def pkgs = new LinkedHashSet()
aars.each { def m = new File(it[1], 'AndroidManifest.xml'); if (m.exists()) { def p = new XmlSlurper().parse(m).@package.text(); if (p) pkgs << p } }
def appPkg = new XmlSlurper().parse(manifest).@package.text()
pkgs.remove(appPkg)
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', manifest.path, '-I', frameworkRes, '-J', rDir.path, '-F', apk.path,
           '--min-sdk-version', props['android.minSdk'] ?: '21', '--target-sdk-version', props['android.targetSdk'] ?: '35']
// aapt v1 has no 'navigation' resource type: stage the app res with res/navigation* -> res/xml* (+ @navigation/ -> @xml/)
def navNames = []
if (appRes.isDirectory()) {
  def staged = new File(work, 'app-res'); staged.deleteDir()
  appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = appRes.toPath().relativize(f.toPath()).toString()
    def top = rel.split('/')[0]
    if (top.startsWith('navigation')) { rel = 'xml' + rel.substring('navigation'.length()); navNames << f.name.replaceFirst(/\.xml$/, '') }
    def out = new File(staged, rel); out.parentFile.mkdirs()
    if (!f.name.endsWith('.xml')) out.bytes = f.bytes
    else if (top.startsWith('values')) out.text = f.text
    else out.text = f.text.replace('@navigation/', '@xml/').replace('"@id/', '"@+id/')   // aapt v1 wants @+id for forward refs
  }
  cmd += ['-S', staged.path]
}
resLibs.each { cmd += ['-S', new File(it[1], 'res').path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
cmd += ['--output-text-symbols', work.path]      // -> ${work}/R.txt, used below for the library R classes
new File(work, 'aapt-cmd.txt').text = cmd.join(' \\\n  ') + '\n'
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = proc.inputStream.text
def rc = proc.waitFor()
new File(work, 'aapt-out.txt').text = out
if (rc != 0) { log.error(out.readLines().take(60).join('\n')); throw new RuntimeException("aapt failed (rc=${rc}), see ${work}/aapt-out.txt") }
// library R classes: aapt --extra-packages would copy the full table into every package (hundreds of MB of Java),
// so write one R per library package holding just the symbols of its R.txt, with the ids aapt just assigned
def table = [:]
new File(work, 'R.txt').eachLine { l -> def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/; if (m.find()) table["${m.group(2)} ${m.group(3)}".toString()] = [m.group(1), m.group(4)] }
def rLibs = 0, missing = 0
def missingList = []
def donePkgs = [appPkg] as Set
aars.each { ga, dir ->
  def rtxt = new File(dir, 'R.txt'); def man = new File(dir, 'AndroidManifest.xml')
  if (!rtxt.exists() || rtxt.length() == 0 || !man.exists()) return
  def pkg = new XmlSlurper().parse(man).@package.text()
  if (!pkg || !donePkgs.add(pkg)) return
  def byType = new TreeMap()
  rtxt.eachLine { l -> def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /; if (!m.find()) return
    def v = table["${m.group(2)} ${m.group(3)}".toString()]
    if (v == null) { missing++; missingList << "${ga}: ${m.group(2)} ${m.group(3)}".toString(); return }
    byType.computeIfAbsent(m.group(2)) { [] } << "    public static final ${v[0]} ${m.group(3)} = ${v[1]};" }
  def f = new File(rDir, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
  f.withWriter { w ->
    w << "package ${pkg};\n\npublic final class R {\n"
    byType.each { type, lines -> w << "  public static final class ${type} {\n" << lines.join('\n') << "\n  }\n" }
    w << "}\n"
  }
  rLibs++
}
if (navNames) {   // keep R.navigation.x usable from code: alias class with the ids of R.xml.x
  def appR = new File(rDir, appPkg.replace('.', '/') + '/R.java')
  def src = appR.text
  def alias = "    public static final class navigation {\n" + navNames.unique().collect { n -> "        public static final int ${n} = ${table['xml ' + n][1]};" }.join('\n') + "\n    }\n}\n"
  appR.text = src.substring(0, src.lastIndexOf('}')) + alias
}
// com.valdarix.fling.core.ui.R: the core UI module's theme attributes and fonts (font_400, lexend_regular ...) live in the
// app's res; write that R with the same ids as the app R (its attr and font classes)
def coreUiR = new File(rDir, 'com/valdarix/fling/core/ui/R.java'); coreUiR.parentFile.mkdirs()
coreUiR.text = "package com.valdarix.fling.core.ui;\n\npublic final class R {\n" + ['attr', 'font'].collect { t ->
  "  public static final class ${t} {\n" + table.findAll { k, v -> k.startsWith(t + ' ') && v[0] == 'int' }.collect { k, v ->
    "    public static final int ${k.substring(t.length() + 1)} = ${v[1]};" }.join('\n') + "\n  }\n" }.join('') + "}\n"
new File(work, 'missing-symbols.txt').text = missingList.join('\n') + '\n'
log.info("android: ${rLibs} library R classes written (${missing} R.txt symbols absent after sanitizing)")
project.addCompileSourceRoot(rDir.path)
log.info("android: aapt ok, ${resLibs.size()} library res dirs, apk ${apk.length()} bytes")

// ---------- 3a. sources: stubs/ root, ViewBinding and nav-args classes ----------
def stubs = new File(project.basedir, 'stubs')
if (stubs.isDirectory()) project.addCompileSourceRoot(stubs.path)
def genDir = new File(project.build.directory, 'generated-sources/android-gen'); genDir.deleteDir()
def camel = { String s -> s.split('_').findAll { it }.withIndex().collect { w, i -> i == 0 ? w : w.capitalize() }.join('') }
def viewType = { String tag ->
  if (tag.contains('.')) return tag
  if (tag in ['View', 'ViewGroup', 'ViewStub', 'SurfaceView', 'TextureView']) return 'android.view.' + tag
  if (tag == 'WebView') return 'android.webkit.WebView'
  if (tag in ['fragment', 'include', 'merge']) return 'android.view.View'
  'android.widget.' + tag
}
def layoutDir = new File(appRes, 'layout')
def bindingName = { String layout -> camel(layout).capitalize() + 'Binding' }
def idOf = { node -> def v = node.getAttributeNS(ANDROID_NS, 'id'); v ? v.replaceFirst(/^@\+?id\//, '') : null }
layoutDir.listFiles()?.findAll { it.name.endsWith('.xml') }?.each { lf ->
  def doc = dbf.newDocumentBuilder().parse(lf); def rootEl = doc.documentElement
  def layout = lf.name - '.xml'; def cls = bindingName(layout)
  def isMerge = rootEl.tagName == 'merge'
  def rootType = isMerge ? 'android.view.View' : viewType(rootEl.tagName)
  def fields = []      // [name, type, expr]
  def walkEl
  walkEl = { org.w3c.dom.Element e, boolean isRoot ->
    def id = idOf(e)
    if (id) {
      if (e.tagName == 'include') {
        def inc = e.getAttribute('layout').replaceFirst(/^@layout\//, '')
        fields << [camel(id), "${appPkg}.databinding.${bindingName(inc)}", "${bindingName(inc)}.bind(rootView.findViewById(${appPkg}.R.id.${id}))"]
      } else {
        def t = viewType(e.tagName)
        fields << [camel(id), t, isRoot ? "(${t}) rootView" : "(${t}) rootView.findViewById(${appPkg}.R.id.${id})"]
      }
    }
    if (e.tagName == 'include') return
    def nl = e.childNodes; for (int i = 0; i < nl.length; i++) if (nl.item(i) instanceof org.w3c.dom.Element) walkEl(nl.item(i), false)
  }
  walkEl(rootEl, true)
  fields = fields.unique { it[0] }
  def f = new File(genDir, "${appPkg.replace('.', '/')}/databinding/${cls}.java"); f.parentFile.mkdirs()
  def inflate = isMerge ?
    """  public static ${cls} inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent) {
    inflater.inflate(${appPkg}.R.layout.${layout}, parent);
    return bind(parent);
  }
""" : """  public static ${cls} inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }
  public static ${cls} inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {
    android.view.View root = inflater.inflate(${appPkg}.R.layout.${layout}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }
"""
  f.text = """// generated by build-support/android.groovy from res/layout/${lf.name}, as an Android build's ViewBinding does
package ${appPkg}.databinding;

public final class ${cls} implements androidx.viewbinding.ViewBinding {
  private final ${rootType} rootView;
${fields.collect { "  public final ${it[1]} ${it[0]};" }.join('\n')}

  private ${cls}(android.view.View rootView) {
    this.rootView = (${rootType}) rootView;
${fields.collect { "    this.${it[0]} = ${it[2]};" }.join('\n')}
  }

  @Override public ${rootType} getRoot() { return rootView; }

${inflate}
  public static ${cls} bind(android.view.View rootView) { return new ${cls}(rootView); }
}
"""
}
// Safe Args: <fragment|dialog android:name="X"> with <argument>s in res/navigation -> XArgs (fromBundle, getters, toBundle)
def argTypes = [string: ['String', 'getString', 'putString'], integer: ['int', 'getInt', 'putInt'], boolean: ['boolean', 'getBoolean', 'putBoolean'],
                float: ['float', 'getFloat', 'putFloat'], long: ['long', 'getLong', 'putLong']]
new File(appRes, 'navigation').listFiles()?.findAll { it.name.endsWith('.xml') }?.each { nf ->
  def nodes = dbf.newDocumentBuilder().parse(nf).documentElement.getElementsByTagName('*')
  for (int i = 0; i < nodes.length; i++) {
    def d = nodes.item(i); def name = d.getAttributeNS(ANDROID_NS, 'name')
    if (!(d.tagName in ['fragment', 'dialog']) || !name) continue
    def args = []; def kids = d.childNodes
    for (int k = 0; k < kids.length; k++) { def a = kids.item(k); if (a instanceof org.w3c.dom.Element && a.tagName == 'argument')
      args << [a.getAttributeNS(ANDROID_NS, 'name'), argTypes[a.getAttributeNS('http://schemas.android.com/apk/res-auto', 'argType') ?: 'string'],
               a.getAttributeNS(ANDROID_NS, 'defaultValue')] }
    if (!args) continue
    def pkg = name.substring(0, name.lastIndexOf('.')); def cls = name.substring(name.lastIndexOf('.') + 1) + 'Args'
    def lit = { t, v -> t[0] == 'String' ? "\"${v}\"" : t[0] == 'float' ? "${v ?: 0}f" : t[0] == 'long' ? "${v ?: 0}L" : (v ?: (t[0] == 'boolean' ? 'false' : '0')) }
    def f = new File(genDir, "${pkg.replace('.', '/')}/${cls}.java"); f.parentFile.mkdirs()
    f.text = """// generated by build-support/android.groovy from res/navigation/${nf.name}, as the Safe Args plugin does
package ${pkg};

public final class ${cls} implements androidx.navigation.NavArgs {
${args.collect { "  private final ${it[1][0]} ${it[0]};" }.join('\n')}

  public ${cls}(${args.collect { "${it[1][0]} ${it[0]}" }.join(', ')}) {
${args.collect { "    this.${it[0]} = ${it[0]};" }.join('\n')}
  }

  public static ${cls} fromBundle(android.os.Bundle b) {
    b.setClassLoader(${cls}.class.getClassLoader());
    return new ${cls}(${args.collect { "b.containsKey(\"${it[0]}\") ? b.${it[1][1]}(\"${it[0]}\") : ${lit(it[1], it[2])}" }.join(',\n        ')});
  }

  public android.os.Bundle toBundle() {
    android.os.Bundle b = new android.os.Bundle();
${args.collect { "    b.${it[1][2]}(\"${it[0]}\", ${it[0]});" }.join('\n')}
    return b;
  }

${args.collect { "  public ${it[1][0]} get${it[0].capitalize()}() { return ${it[0]}; }" }.join('\n')}
}
"""
  }
}
project.addCompileSourceRoot(genDir.path)

// ---------- 3. Robolectric build-system API properties ----------
def cfgDir = new File(project.build.directory, 'generated-test-resources/android')
def cfg = new File(cfgDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def p = new Properties()
p['android_resource_apk'] = apk.absolutePath
p['android_merged_manifest'] = manifest.absolutePath
p['android_custom_package'] = appPkg
cfg.withWriter { p.store(it, 'generated by build-support/android.groovy') }
project.addTestResource(new Resource(directory: cfgDir.path))
log.info("android: done in ${System.currentTimeMillis() - t0} ms")
