#include "MainComponentsRegistry.h"

#include <CoreComponentsRegistry.h>
#include <fbjni/fbjni.h>
#include <react/renderer/componentregistry/ComponentDescriptorProviderRegistry.h>

namespace facebook {
namespace react {

MainComponentsRegistry::MainComponentsRegistry(ComponentFactory *delegate) {}

// React Native's core components; the app's own views are legacy view managers, which Fabric
// reaches through its interop layer.
std::shared_ptr<ComponentDescriptorProviderRegistry const> MainComponentsRegistry::sharedProviderRegistry() {
  return CoreComponentsRegistry::sharedProviderRegistry();
}

jni::local_ref<MainComponentsRegistry::jhybriddata> MainComponentsRegistry::initHybrid(
    jni::alias_ref<jclass>, ComponentFactory *delegate) {
  auto instance = makeCxxInstance(delegate);

  auto buildRegistryFunction = [](EventDispatcher::Weak const &eventDispatcher,
                                  ContextContainer::Shared const &contextContainer) -> ComponentDescriptorRegistry::Shared {
    auto registry = MainComponentsRegistry::sharedProviderRegistry()->createComponentDescriptorRegistry(
        {eventDispatcher, contextContainer});
    auto mutableRegistry = std::const_pointer_cast<ComponentDescriptorRegistry>(registry);
    mutableRegistry->setFallbackComponentDescriptor(
        std::make_shared<UnimplementedNativeViewComponentDescriptor>(ComponentDescriptorParameters{
            eventDispatcher, contextContainer, nullptr}));
    return registry;
  };

  delegate->buildRegistryFunction = buildRegistryFunction;
  return instance;
}

void MainComponentsRegistry::registerNatives() {
  registerHybrid({
      makeNativeMethod("initHybrid", MainComponentsRegistry::initHybrid),
  });
}

} // namespace react
} // namespace facebook
