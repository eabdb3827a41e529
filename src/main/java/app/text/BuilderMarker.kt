package app.text

/**
 * 构建器 DSL 的作用域标记
 */
@DslMarker
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class BuilderMarker
