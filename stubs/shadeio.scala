// Stand-in for the shaded dependency jar: its package names, aliased onto the real packages.
package shadeio.garsalix.com.google.common {
  package object eventbus {
    type EventBus = _root_.com.google.common.eventbus.EventBus
    type Subscribe = _root_.com.google.common.eventbus.Subscribe
  }
}

package shadeio.garsalix.com.typesafe {
  package object scalalogging {
    type LazyLogging = _root_.com.typesafe.scalalogging.LazyLogging
  }
}

package shadeio.garsalix.org.apache.commons {
  package object configuration {
    type Configuration = _root_.org.apache.commons.configuration.Configuration
    type MapConfiguration = _root_.org.apache.commons.configuration.MapConfiguration
  }
}
