#include "MainApplicationTurboModuleManagerDelegate.h"

#include <rncore.h>

namespace facebook {
namespace react {

jni::local_ref<MainApplicationTurboModuleManagerDelegate::jhybriddata> MainApplicationTurboModuleManagerDelegate::initHybrid(
    jni::alias_ref<jhybridobject>) {
  return makeCxxInstance();
}

void MainApplicationTurboModuleManagerDelegate::registerNatives() {
  registerHybrid({
      makeNativeMethod("initHybrid", MainApplicationTurboModuleManagerDelegate::initHybrid),
      makeNativeMethod("canCreateTurboModule", MainApplicationTurboModuleManagerDelegate::canCreateTurboModule),
  });
}

std::shared_ptr<TurboModule> MainApplicationTurboModuleManagerDelegate::getTurboModule(
    const std::string &, const std::shared_ptr<CallInvoker> &) {
  // The app has no C++ TurboModules.
  return nullptr;
}

std::shared_ptr<TurboModule> MainApplicationTurboModuleManagerDelegate::getTurboModule(
    const std::string &name, const JavaTurboModule::InitParams &params) {
  return rncore_ModuleProvider(name, params);
}

bool MainApplicationTurboModuleManagerDelegate::canCreateTurboModule(std::string name) {
  return getTurboModule(name, nullptr) != nullptr || getTurboModule(name, {.moduleName = name}) != nullptr;
}

} // namespace react
} // namespace facebook
