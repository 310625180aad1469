/*
 * Parses a JSON function contract, validates it, and then checks call arguments, results and
 * network hosts against it. `load` checks the file sizes and hands the text to `parse`. `parse`
 * builds the types and functions through the `fields`, `value`, `description` and `integer`
 * helpers, rejects recursive types with `visit`, and reads the host list with `allowedHosts`. It
 * also fingerprints a canonical form of the whole JSON root. At call time, `validateArguments` and
 * `validateOutput` walk values recursively through `validateFields` and `validateValue`, using the
 * `types` map that `parse` has already checked.
 */
package com.zenlavan.bundlekit

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances come only from `parse`, because the constructor is private, so every contract has
 * passed its checks.
 */
class FunctionContract private constructor(
  val functions: List<FunctionDefinition>,
  val types: Map<String, FunctionObject>,
  val fingerprint: String,
  val allowedHosts: List<String>
) {
  /**
   * Finds the function by a linear search over `functions` and throws `IllegalArgumentException`
   * when the id is missing.
   */
  fun function(id: String): FunctionDefinition =
    functions.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown function: $id")

  /**
   * An empty list places no restriction. The host is lowercased and stripped of trailing dots
   * before matching. For example, `*.example.com` matches `api.example.com` but not `example.com`
   * or `.example.com`.
   */
  fun isHostAllowed(host: String): Boolean {
    if (allowedHosts.isEmpty()) return true
    val normalized = host.lowercase().trimEnd('.')
    return allowedHosts.any { allowed ->
      if (allowed.startsWith("*.")) {
        // Keeps the leading dot, so the suffix `.example.com` cannot match `badexample.com`.
        val suffix = allowed.substring(1)
        // The length check rejects a host that equals the bare suffix, such as `.example.com`.
        normalized.endsWith(suffix) && normalized.length > allowed.length - 1
      } else {
        // Stored hosts must match the lowercase-only `hostPattern`, so this exact comparison
        // against the lowercased input is case-insensitive.
        normalized == allowed
      }
    }
  }

  fun validateArguments(function: FunctionDefinition, arguments: JSONObject) {
    // The serialized byte size is checked before the field-by-field walk, which bounds the work
    // done on oversized input.
    require(arguments.toString().toByteArray().size <= MAX_VALUE_BYTES) { "Arguments are too large" }
    validateFields(function.parameters, arguments, "arguments")
  }

  fun validateOutput(function: FunctionDefinition, output: Any?) {
    // Unlike arguments, the output is checked for structure first and for size afterwards.
    validateValue(function.output, output, "data")
    require(jsonText(output).toByteArray().size <= MAX_VALUE_BYTES) { "Function result is too large" }
  }

  /**
   * Keys that are not declared are rejected before any per-field check. Then each required field
   * must be present, and each present field, even an explicit null, goes through `validateValue`.
   */
  private fun validateFields(fields: List<FunctionField>, value: JSONObject, path: String) {
    val declared = fields.map { it.name }.toSet()
    for (name in value.keys()) {
      require(name in declared) { "$path contains unknown fields" }
    }
    for (field in fields) {
      require(!field.required || value.has(field.name)) {
        "$path.${field.name} is required"
      }
      if (value.has(field.name)) {
        validateValue(field.value, value.opt(field.name), "$path.${field.name}")
      }
    }
  }

  private fun validateValue(value: FunctionValue, candidate: Any?, path: String) {
    // Both Kotlin `null` and `JSONObject.NULL` count as null, and they pass only when the value is
    // declared nullable.
    if (candidate == null || candidate == JSONObject.NULL) {
      require(value.nullable) { "$path must not be null" }
      return
    }
    // Arrays hold at most `MAX_LIST_ITEMS` elements. Each element is checked against a
    // `FunctionValue` built from `elementType`, with paths such as `data[3]`.
    if (value.isArray) {
      require(candidate is JSONArray && candidate.length() <= MAX_LIST_ITEMS) {
        "$path must be an array of at most $MAX_LIST_ITEMS items"
      }
      for (index in 0 until candidate.length()) {
        validateValue(FunctionValue(value.elementType), candidate.opt(index), "$path[$index]")
      }
      return
    }
    when (value.type) {
      "string" -> require(candidate is String && candidate.length <= 262144) { "$path must be a string" }
      "int", "long" -> require(candidate is Number) { "$path must be an integer" }
        .also {
          // Whole-number doubles pass, so 3.0 is accepted as an int while 2.5 and 2147483648 are
          // rejected.
          val number = candidate.toDouble()
          // The long range stops at ±(2^53−1), which keeps every accepted value exact as a double.
          val max = if (value.type == "int") 2_147_483_647.0 else JS_MAX_SAFE_INTEGER
          val min = if (value.type == "int") -2_147_483_648.0 else -JS_MAX_SAFE_INTEGER
          require(number.isFinite() && number % 1.0 == 0.0 && number in min..max) {
            "$path is outside the supported integer range"
          }
        }
      "double" -> require(candidate is Number && candidate.toDouble().isFinite()) { "$path must be a finite number" }
      "boolean" -> require(candidate is Boolean) { "$path must be a boolean" }
      else -> {
        // Any type name that is not a primitive is treated as an object type. `parse` has already
        // rejected names that are neither primitive nor declared, so `getValue` expects the name
        // to be present.
        require(candidate is JSONObject) { "$path must be an object" }
        val type = types.getValue(value.type)
        validateFields(type.properties, candidate, path)
      }
    }
  }

  companion object {
    const val NET_FETCH = "net.fetch"
    const val MAX_CONTRACT_BYTES = 128 * 1024
    const val MAX_SCRIPT_BYTES = 1024 * 1024
    const val MAX_VALUE_BYTES = 256 * 1024
    const val MAX_LIST_ITEMS = 1_000
    const val MAX_ALLOWED_HOSTS = 32

    private val primitives = setOf("string", "int", "long", "double", "boolean")
    private val capabilities = setOf("storage.read", "storage.write", NET_FETCH)
    /**
     * Allows an optional `*.` prefix, then one or more lowercase labels of up to 63 characters,
     * each ending in a dot, then a final label that begins with a letter.
     */
    private val hostPattern = Regex("(\\*\\.)?([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]([a-z0-9-]{0,61}[a-z0-9])?")
    /**
     * 2^53−1, the largest integer that a double represents exactly.
     */
    private const val JS_MAX_SAFE_INTEGER = 9_007_199_254_740_991.0
    private val unsafeNames = setOf("__proto__", "prototype", "constructor", "appFunctionContext")
    /**
     * Declared type names may not take any of these names.
     */
    private val reservedTypes = setOf(
      "String", "Int", "Long", "Double", "Boolean", "List", "Any", "Unit",
      "GeneratedFunctions", "GeneratedFunctionRegistry", "AppFunctionContext",
      "AppFunctionSerializable", "AppFunction", "AppFunctionConfiguration", "AppFunctionHost",
      "GsonBuilder", "JSONObject"
    )

    /**
     * Both paths are resolved and checked: the entry file must be non-empty and at most 1 MiB.
     * Only the contract text is parsed.
     */
    fun load(appDir: File, spec: AppFunctionsSpec): FunctionContract {
      val contractFile = AppFunctionsSpec.resolve(appDir, spec.contract)
      val entryFile = AppFunctionsSpec.resolve(appDir, spec.entry)
      require(contractFile.isFile && contractFile.length() <= MAX_CONTRACT_BYTES) {
        "Missing or oversized function contract"
      }
      require(entryFile.isFile && entryFile.length() in 1..MAX_SCRIPT_BYTES.toLong()) {
        "Missing or oversized function entry"
      }
      return parse(contractFile.readText())
    }

    fun parse(text: String): FunctionContract {
      // The size is checked here as well, because `parse` can be called directly without `load`.
      require(text.toByteArray().size <= MAX_CONTRACT_BYTES) { "Function contract is too large" }
      val root = JSONObject(text)
      // `integer` accepts 1 or 1.0 but rejects 1.5 and the string "1".
      require(integer(root, "formatVersion") == 1L) { "Unsupported function contract formatVersion" }

      val typesJson = root.optJSONObject("types") ?: JSONObject()
      // Keys are sorted, and `associateWith` keeps that order, so type iteration does not depend
      // on the order in the JSON.
      val types = typesJson.keys().asSequence().sorted().associateWith { name ->
        require(name.matches(Regex("[A-Z][A-Za-z0-9]{0,79}")) && name !in reservedTypes) { "Invalid function type name: $name" }
        val object_ = typesJson.getJSONObject(name)
        FunctionObject(
          name = name,
          description = description(object_),
          properties = fields(object_.getJSONArray("properties")).also {
            require(it.isNotEmpty()) { "Function types must have properties" }
          }
        )
      }
      require(types.size <= 64) { "Too many function types" }

      val functionDeclarations = root.getJSONArray("functions")
      require(functionDeclarations.length() in 1..64) { "Declare between 1 and 64 functions" }
      val functions = buildList {
        for (index in 0 until functionDeclarations.length()) {
          val declaration = functionDeclarations.getJSONObject(index)
          val id = declaration.getString("id")
          require(id.matches(Regex("[a-z][a-zA-Z0-9_.-]{0,119}"))) { "Invalid function id" }
          val method = declaration.getString("method")
          // Method names exclude `unsafeNames` and the names of `java.lang.Object` methods.
          require(method.matches(Regex("[a-z][A-Za-z0-9]{0,79}")) && method !in unsafeNames && method !in setOf("getClass", "hashCode", "toString", "equals", "wait", "notify", "notifyAll")) { "Invalid function method" }
          // The handler defaults to the function id.
          val handler = declaration.optString("handler", id)
          require(handler.matches(Regex("[a-z][a-zA-Z0-9_.-]{0,119}"))) { "Invalid handler id" }
          val execution = declaration.optJSONObject("execution") ?: JSONObject()
          require(execution.optString("mode", "background") == "background") { "Only background functions are supported" }
          // The timeout defaults to 8000 ms, and an explicit value must be an integer from 100 to
          // 8000.
          val timeoutMs = if (execution.has("timeoutMs")) integer(execution, "timeoutMs") else 8_000L
          require(timeoutMs in 100..8_000) { "Function timeoutMs must be between 100 and 8000" }
          val capabilities = declaration.optJSONArray("hostCapabilities") ?: JSONArray()
          // `toSet` silently merges repeated capability names.
          val hostCapabilities = (0 until capabilities.length()).map { capabilities.getString(it) }.toSet()
          hostCapabilities.forEach { require(it in FunctionContract.capabilities) { "Unsupported function host capability" } }
          val output = declaration.getJSONObject("output")
          add(FunctionDefinition(
            id = id,
            method = method,
            handler = handler,
            version = integer(declaration, "version").also { require(it in 1..Int.MAX_VALUE.toLong()) { "Function version must be a positive Int" } }.toInt(),
            description = description(declaration),
            parameters = fields(declaration.getJSONArray("parameters")),
            output = value(output),
            outputDescription = description(output),
            timeoutMs = timeoutMs,
            hostCapabilities = hostCapabilities
          ))
        }
      }
      require(functions.map { it.id }.distinct().size == functions.size) { "Duplicate function id" }
      require(functions.map { it.method }.distinct().size == functions.size) { "Duplicate function method" }

      // For example, method `getWeather` yields `GetWeatherResult`. Methods start lowercase and
      // are distinct, and these names must also stay clear of the declared type names.
      val generatedResultNames = functions.map { it.method.replaceFirstChar(Char::uppercaseChar) + "Result" }
      require(generatedResultNames.distinct().size == generatedResultNames.size &&
        generatedResultNames.none { it in types }) { "Function result type name collision" }

      // Collects every `FunctionValue` from type properties, function parameters and outputs, so
      // that each referenced element type can be resolved.
      val referenced = (types.values.flatMap { it.properties }.map { it.value } +
        functions.flatMap { it.parameters.map { field -> field.value } + it.output })
      referenced.forEach { declared ->
        require(declared.elementType in primitives || declared.elementType in types) { "Unknown function type: ${declared.type}" }
      }
      // Each type is walked from an empty path, which catches cycles that start at any type.
      types.keys.forEach { visit(types, it, emptySet()) }

      val allowedHosts = allowedHosts(root)
      // The whole root is hashed, descriptions included, so any change to the content changes the
      // fingerprint. Whitespace and key order do not, because of `canonical`.
      val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(canonical(root).toByteArray())
        .joinToString("") { "%02x".format(it) }
      return FunctionContract(functions, types, fingerprint, allowedHosts)
    }

    /** Validates the optional `network` object: only `allowedHosts` is accepted, every host must
     * match the host pattern, and duplicate hosts are rejected. */
    private fun allowedHosts(root: JSONObject): List<String> {
      if (!root.has("network")) return emptyList()
      val network = root.getJSONObject("network")
      for (key in network.keys()) require(key == "allowedHosts") { "network contains unknown fields" }
      val array = network.getJSONArray("allowedHosts")
      // When a `network` object is present, it must contain `allowedHosts`, since `getJSONArray`
      // throws otherwise, and the list may hold 1 to 32 entries.
      require(array.length() in 1..MAX_ALLOWED_HOSTS) { "Declare between 1 and $MAX_ALLOWED_HOSTS network.allowedHosts" }
      val hosts = (0 until array.length()).map { array.getString(it) }
      for (host in hosts) require(host.length <= 253 && host.matches(hostPattern)) { "Invalid network host: $host" }
      require(hosts.distinct().size == hosts.size) { "Duplicate network host" }
      return hosts
    }

    /**
     * Depth-first walk over property element types, including array elements. For example, A→B→A
     * fails at the second A because `active` is {A, B}. A chain deeper than six types fails on the
     * size limit.
     */
    private fun visit(types: Map<String, FunctionObject>, name: String, active: Set<String>) {
      require(name !in active && active.size < 6) { "Recursive or excessively nested function type: $name" }
      for (property in types.getValue(name).properties) {
        if (property.value.elementType in types) visit(types, property.value.elementType, active + name)
      }
    }

    /**
     * Allows at most 64 fields. `required` defaults to true, and field names must be unique within
     * the list.
     */
    private fun fields(array: JSONArray): List<FunctionField> {
      require(array.length() <= 64) { "Too many function fields" }
      return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        val name = item.getString("name")
        require(name.matches(Regex("[a-zA-Z][a-zA-Z0-9_]{0,79}")) && name !in unsafeNames) { "Invalid function field name" }
        val required = item.optBoolean("required", true)
        val value = value(item)
        // An optional field must also be nullable, so leaving it out never breaks the nullability
        // rules.
        require(required || value.nullable) { "Optional field $name must declare nullable=true" }
        FunctionField(name, value, description(item), required)
      }.also { require(it.map(FunctionField::name).distinct().size == it.size) { "Duplicate function field" } }
    }

    /**
     * A type ending in `[]` declares an array. `nullable` defaults to false.
     */
    private fun value(item: JSONObject): FunctionValue {
      val type = item.getString("type")
      require(type.matches(Regex("[a-zA-Z][a-zA-Z0-9]*(\\[\\])?"))) { "Invalid function type" }
      return FunctionValue(type, item.optBoolean("nullable", false))
    }

    /**
     * The description is required, since `getString` throws when it is missing, and its trimmed
     * length must be from 1 to 4000 characters.
     */
    private fun description(item: JSONObject) =
      item.getString("description").trim().also { require(it.isNotEmpty() && it.length <= 4_000) { "Function descriptions must contain 1–4000 characters" } }

    private fun integer(item: JSONObject, key: String): Long {
      // `get` throws when the key is missing. Strings such as "8000" fail the `Number` check.
      val value = item.get(key)
      require(value is Number && value.toDouble().isFinite() && value.toDouble() % 1.0 == 0.0 &&
        value.toDouble() in -JS_MAX_SAFE_INTEGER..JS_MAX_SAFE_INTEGER) { "$key must be an integer" }
      return value.toLong()
    }

    /**
     * Strings are quoted and escaped by `JSONObject.quote`, while objects, arrays, numbers and
     * booleans rely on `toString`.
     */
    fun jsonText(value: Any?): String = when (value) {
      null, JSONObject.NULL -> "null"
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }

    // Deterministic serialization (sorted keys, normalized numbers) used for the fingerprint.
    private fun canonical(value: Any): String = when (value) {
      is JSONObject -> value.keys().asSequence().sorted().joinToString(separator = ",", prefix = "{", postfix = "}") { key ->
        canonicalString(key) + ":" + canonical(value.get(key))
      }
      is JSONArray -> (0 until value.length()).joinToString(separator = ",", prefix = "[", postfix = "]") {
        // Array order is kept, since it carries meaning, while object keys are sorted.
        canonical(value.get(it))
      }
      is String -> canonicalString(value)
      is Number -> {
        require(value.toDouble().isFinite()) { "Non-finite contract number" }
        // Equal values print alike: 1, 1.0 and 1.00 all become "1", and 1e2 becomes "100".
        java.math.BigDecimal.valueOf(value.toDouble()).stripTrailingZeros().toPlainString()
      }
      else -> jsonText(value)
    }

    private fun canonicalString(value: String) = buildString {
      append('"')
      for (character in value) when {
        character == '"' || character == '\\' -> append('\\').append(character)
        character.code in 0x20..0x7e -> append(character)
        else -> append("\\u").append(character.code.toString(16).padStart(4, '0'))
      }
      append('"')
    }
  }
}
