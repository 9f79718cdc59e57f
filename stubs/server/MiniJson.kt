// Local stand-in for the leaderboard and update servers (not part of the app): the small JSON
// reader/writer the stand-in uses, so that it runs on a plain JVM without Android's org.json.
package stubs.server

/** Parses JSON text into Map<String, Any?>, List<Any?>, String, Long, Double, Boolean or null. */
internal class MiniJsonParser(private val s: String) {
    private var i = 0

    fun parseDocument(): Any? {
        val v = value()
        ws()
        if (i != s.length) fail("trailing text")
        return v
    }

    private fun fail(msg: String): Nothing = throw IllegalArgumentException("bad JSON at $i: $msg")

    private fun ws() {
        while (i < s.length && s[i] in " \t\r\n") i++
    }

    private fun value(): Any? {
        ws()
        if (i >= s.length) fail("unexpected end")
        return when (s[i]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> num()
        }
    }

    private fun word(w: String, v: Any?): Any? {
        if (!s.startsWith(w, i)) fail("expected $w")
        i += w.length
        return v
    }

    private fun obj(): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        i++
        ws()
        if (i < s.length && s[i] == '}') { i++; return m }
        while (true) {
            ws()
            if (i >= s.length || s[i] != '"') fail("expected key")
            val k = str()
            ws()
            if (i >= s.length || s[i] != ':') fail("expected ':'")
            i++
            m[k] = value()
            ws()
            if (i >= s.length) fail("unclosed object")
            when (s[i++]) {
                ',' -> continue
                '}' -> return m
                else -> fail("expected ',' or '}'")
            }
        }
    }

    private fun arr(): List<Any?> {
        val l = ArrayList<Any?>()
        i++
        ws()
        if (i < s.length && s[i] == ']') { i++; return l }
        while (true) {
            l.add(value())
            ws()
            if (i >= s.length) fail("unclosed array")
            when (s[i++]) {
                ',' -> continue
                ']' -> return l
                else -> fail("expected ',' or ']'")
            }
        }
    }

    private fun str(): String {
        val b = StringBuilder()
        i++
        while (true) {
            if (i >= s.length) fail("unclosed string")
            val c = s[i++]
            when (c) {
                '"' -> return b.toString()
                '\\' -> {
                    if (i >= s.length) fail("bad escape")
                    when (val e = s[i++]) {
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                        'u' -> {
                            if (i + 4 > s.length) fail("bad \\u escape")
                            b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4
                        }
                        else -> b.append(e)
                    }
                }
                else -> b.append(c)
            }
        }
    }

    private fun num(): Any {
        val start = i
        while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
        val t = s.substring(start, i)
        if (t.isEmpty()) fail("unexpected '${s[start]}'")
        return t.toLongOrNull() ?: t.toDoubleOrNull() ?: fail("bad number '$t'")
    }
}

/** Writes maps, lists, strings, numbers, booleans and null as JSON text. */
internal fun toJson(v: Any?): String = StringBuilder().also { writeJson(it, v) }.toString()

private fun writeJson(b: StringBuilder, v: Any?) {
    when (v) {
        null -> b.append("null")
        is String -> {
            b.append('"')
            for (c in v) when {
                c == '"' -> b.append("\\\"")
                c == '\\' -> b.append("\\\\")
                c == '\n' -> b.append("\\n")
                c < ' ' -> b.append(String.format("\\u%04x", c.code))
                else -> b.append(c)
            }
            b.append('"')
        }
        is Boolean, is Int, is Long -> b.append(v.toString())
        is Number -> v.toDouble().let { d -> b.append(if (d.isFinite()) d.toString() else "0") }
        is Map<*, *> -> {
            b.append('{')
            v.entries.forEachIndexed { n, (k, x) ->
                if (n > 0) b.append(',')
                writeJson(b, k.toString()); b.append(':'); writeJson(b, x)
            }
            b.append('}')
        }
        is Iterable<*> -> {
            b.append('[')
            v.forEachIndexed { n, x -> if (n > 0) b.append(','); writeJson(b, x) }
            b.append(']')
        }
        else -> writeJson(b, v.toString())
    }
}
