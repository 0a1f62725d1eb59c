#pragma once

#include <ComponentFactory.h>
#include <fbjni/fbjni.h>
#include <react/renderer/componentregistry/ComponentDescriptorProviderRegistry.h>
#include <react/renderer/componentregistry/ComponentDescriptorRegistry.h>

namespace facebook {
namespace react {

// The native peer of com.cytatra.playr.newarchitecture.components.MainComponentsRegistry.
class MainComponentsRegistry : public facebook::jni::HybridClass<MainComponentsRegistry> {
 public:
  constexpr static auto kJavaDescriptor = "Lcom/cytatra/playr/newarchitecture/components/MainComponentsRegistry;";

  static void registerNatives();

  MainComponentsRegistry(ComponentFactory *delegate);

 private:
  static std::shared_ptr<ComponentDescriptorProviderRegistry const> sharedProviderRegistry();

  static jni::local_ref<jhybriddata> initHybrid(jni::alias_ref<jclass>, ComponentFactory *delegate);
};

} // namespace react
} // namespace facebook
