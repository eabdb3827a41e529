/*
 * Log severities, from VERBOSE at level 1 up to ERROR at 5.
 */
package logging

enum class LogLevel(var level: Int) {
  VERBOSE(1),
  DEBUG(2),
  INFO(3),
  WARN(4),
  ERROR(5);
}
